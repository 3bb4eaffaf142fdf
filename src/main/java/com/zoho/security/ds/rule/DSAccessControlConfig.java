/*
 * Loads data-space access control settings from each security config file named by the filter
 * properties and keeps them in static maps. Each file is parsed to a DOM and handled in a fixed
 * order. First come resource references, which map exact values or regex patterns to a resource
 * name. Next come extensions, which also choose and create the UserPermissionAPI implementation.
 * Last come the acl elements. The static getters answer lookups after construction, and nothing
 * shown resets the maps, so a second construction adds to what was already loaded and repeated
 * names count as duplicates.
 */
package com.zoho.security.ds.rule;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.ds.DSAccessControlException;
import com.zoho.security.ds.DSAccessControlUtil;
import com.zoho.security.ds.api.DefaultUserPermissionAPIImpl;
import com.zoho.security.ds.api.UserPermissionAPI;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DSAccessControlConfig {

    private static final Logger LOGGER                                                  = Logger.getLogger(DSAccessControlConfig.class.getName());
    /**
     * Maps a resource name to its acl; filled only by addACL.
     */
    private static Map<String, AccessControlList> aclEntries                            = new HashMap<>();
    /**
     * Maps an exact value to a resource name; it also holds the two hard-coded values put on each
     * call of initResourceReference.
     */
    private static Map<String, String> resourceReferences                               = new HashMap<>();
    /**
     * Maps a compiled pattern to a resource name. Pattern does not define value equality, so
     * duplicates are found by comparing pattern source strings.
     */
    private static Map<Pattern, String> resourcePatternReferences                       = new HashMap<>();
    /**
     * Maps an extension name to a class name, gathered across all config files.
     */
    private static Map<String, String> extensions                                       = new HashMap<>();
    /**
     * Replaced with a fresh instance each time a config file is processed.
     */
    private static UserPermissionAPI userPermissionAPIImpl                              = null;

    public DSAccessControlConfig(SecurityFilterProperties secFilter) throws SAXException, IOException {
        List<File> configFiles                                                          = secFilter.getSecurityConfigFiles();
        for (File configFile : configFiles) {
            // Each file is parsed with the shared document builder. A parse failure propagates as
            // SAXException or IOException, and the entries from files already processed stay in
            // the static maps.
            Document doc                                                                = SecurityUtil.getDocumentBuilder().parse(configFile);
            Element element                                                             = doc.getDocumentElement();
            initResourceReference(element, configFile);
            initExtensions(element, configFile);
            initDataspaceAccessControl(element, configFile);
        }
    }

    /**
     * Two hard-coded values are mapped before the file's own entries. Because put overwrites,
     * repeating this for every file raises no duplicate error, but a file that also lists either
     * value fails the duplicate check below.
     */
    private static void initResourceReference(Element element, File configFile) {
        resourceReferences.put("sas.zohocrm.com", "jbossdb");
        resourceReferences.put("guest", "jbossdb");
        List<Element> resourcesNodeList                                                 = DSAccessControlUtil.getChildNodesByTagName(element, "resources");
        if(resourcesNodeList == null || resourcesNodeList.isEmpty()) {
            /* resource not specified in security config files. */ 
            return;
        }
        // Only the first resources element is read; any others are just logged as a warning.
        if(resourcesNodeList.size() != 1) {
            LOGGER.log(Level.WARNING, "Resources Node List is greater than one. Size : {0}", resourcesNodeList.size());
        }
        List<Element> resourceNodeList                                                  = DSAccessControlUtil.getChildNodesByTagName(resourcesNodeList.get(0), "resource");
        for (Element resourceNode : resourceNodeList) {
            // Skips anything that is not an element.
            if (resourceNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            ResourceReference resourceReference                                         = new ResourceReference(resourceNode);
            String resource                                                             = resourceReference.getName();
            // A pattern entry holds a single regex. It is rejected when a pattern with the same
            // source text is already registered, for example two entries with value "api/.*", even
            // if their names differ.
            if(resourceReference.isPattern()) {
                if(resourcePatternReferences.keySet().stream().noneMatch(p -> p.pattern().equals(resourceReference.getValueAsPattern().pattern()))) {
                    resourcePatternReferences.put(resourceReference.getValueAsPattern(), resource);
                } else {
                    LOGGER.log(Level.SEVERE, "Resource reference {0} already exists", resourceReference.getValue());
                    DSAccessControlException.sendInitializationException("RESOURCE_REFERENCE_ALREADY_DEFINED");
                }
            } else {
                // A plain entry may list several values, all mapped to the same resource name; a
                // value already mapped by any earlier entry or file is an error.
                for(String value : resourceReference.getValue()) {
                    if(!resourceReferences.containsKey(value)) {
                        resourceReferences.put(value, resource);
                    } else {
                        LOGGER.log(Level.SEVERE, "Resource reference {0} already exists", value);
                        DSAccessControlException.sendInitializationException("RESOURCE_REFERENCE_ALREADY_DEFINED");
                    }
                }
            }
        }
    }
    
    private static void initExtensions(Element element, File configFile) {
        List<Element> extensionsNodeList                                                 = DSAccessControlUtil.getChildNodesByTagName(element, "extensions");
        // Only the first extensions element is read; any count other than one is logged as a
        // warning.
        if(extensionsNodeList != null && extensionsNodeList.size() != 1) {
            LOGGER.log(Level.WARNING, "Resources Node List is greater than one. Size : {0}", extensionsNodeList.size());
        }
        
        if(extensionsNodeList != null && !extensionsNodeList.isEmpty()) {
            List<Element> extensionNodeList                                                  = DSAccessControlUtil.getChildNodesByTagName(extensionsNodeList.get(0), "extension");
            for (Element extensionNode : extensionNodeList) {
                if (extensionNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String extensionName                                                        = DSAccessControlUtil.getValidAttribute(extensionNode, "name");
                String className                                                            = DSAccessControlUtil.getValidAttribute(extensionNode, "class");
                // Extension names must be unique across all files; when a name repeats, the first
                // class is kept.
                if(!extensions.containsKey(extensionName)) {
                    extensions.put(extensionName, className);
                } else {
                    LOGGER.log(Level.SEVERE, "Extension already exists - Name : {0}, Value : {1}", new Object[]{extensionName, className});
                    DSAccessControlException.sendInitializationException("EXTENSION_ALREADY_DEFINED");
                }
            }
        }
        String userPermissionAPIImplClassName                                               = null;
        // The implementation class comes from the extension named user.permission.api.impl, looked
        // up in the map built up so far, so a setting from an earlier file still applies. Without
        // that extension, the default implementation is used.
        for (String name: extensions.keySet()) {
            if("user.permission.api.impl".equals(name)) {
                userPermissionAPIImplClassName                                              = extensions.get(name);
            }
        }
        if(userPermissionAPIImplClassName == null) {
            userPermissionAPIImplClassName                                                  = DefaultUserPermissionAPIImpl.class.getName();
        }
        try {
            // The class is loaded through the current thread's context class loader and created
            // with its no-argument constructor. A class that does not implement UserPermissionAPI
            // fails the cast with a ClassCastException, which this catch does not handle.
            ClassLoader cl                                                                  = Thread.currentThread().getContextClassLoader();
            userPermissionAPIImpl                                                           = (UserPermissionAPI) cl.loadClass(userPermissionAPIImplClassName).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while loading UserPermission API Impl : {0}, Exception : {1}", new Object[]{userPermissionAPIImplClassName, ex.getMessage()});
            DSAccessControlException.sendInitializationException(ex.getMessage());
        }
    }
    
    private static void initDataspaceAccessControl(Element element, File configFile) {
        List<Element> aclNodeList                                                       = DSAccessControlUtil.getChildNodesByTagName(element, "acl");
        if(aclNodeList == null)
        {
            return;
        }
        // Each acl child of the root builds an AccessControlList, which reads its own ace entries,
        // and is then registered under its resource name.
        for (Element aclNode : aclNodeList) {
            if (aclNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            AccessControlList acl                                                      = new AccessControlList(aclNode);
            addACL(acl);
        }
    }

    private static void addACL(AccessControlList acl) {
        String resource                                                                 = acl.getResource();
        // Resource names must be unique across all files; a second acl for the same resource is
        // logged and reported, and the first is kept.
        if(!aclEntries.containsKey(resource)) {
            aclEntries.put(resource, acl);
        } else {
            LOGGER.log(Level.SEVERE, "Resource {0} already exists", resource);
            DSAccessControlException.sendInitializationException("ACL_ALREADY_DEFINED");
        }
    }
    
    /**
     * Returns null when no acl was loaded for the resource.
     */
    public static AccessControlList getAccessControl(String resource) {
        return aclEntries.get(resource);
    }
    
    public static UserPermissionAPI getUserPermissionAPIImpl() {
        return userPermissionAPIImpl;
    }

    /**
     * Exact references are checked first and take priority over patterns. A pattern must match the
     * whole input. If several patterns match, HashMap iteration decides which one answers. For
     * example, with an exact entry "x" and a pattern ".*", "x" returns its exact mapping while "y"
     * falls through to the pattern. Returns null when nothing matches.
     */
    public static String getResourceReference(String resource) {
        String resName                                                                  = resourceReferences.get(resource);
        if(resName != null)
        {
            return resName;
        }
        if(!resourcePatternReferences.isEmpty())
        {
            for(Map.Entry<Pattern, String> entry : resourcePatternReferences.entrySet())
            {
                if(entry.getKey().matcher(resource).matches())
                {
                    return entry.getValue();
                }
            }
        }
        return null;
    }
}
