/*
 * Groups the ace rules that apply to one resource, keyed by principal. A list is built either
 * empty from a resource name, with entries then added through addACEEntry, or from an acl XML
 * element whose resource attribute and ace children fill it during construction. Each principal
 * may appear only once: a second entry for the same principal is logged and reported as an
 * initialization error, and it never replaces the first.
 */
package com.zoho.security.ds.rule;

import com.zoho.security.ds.DSAccessControlException;
import com.zoho.security.ds.DSAccessControlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AccessControlList {

    private static final Logger LOGGER                                                  = Logger.getLogger(AccessControlList.class.getName());
    private String resource                                                             = null;
    /**
     * Keyed by the exact principal string, so a lookup must use that same string; the HashMap
     * keeps no order among entries.
     */
    private Map<String, AccessControlEntry> aceEntries                                  = new HashMap<>();

    public AccessControlList(String resource) {
        this.resource                                                                   = resource;
    }

    public AccessControlList(Element ACLElement) {
        resource                                                                        = DSAccessControlUtil.getValidAttribute(ACLElement, "resource");
        initACEEntries(ACLElement);
    }

    public String getResource() {
        return resource;
    }

    /**
     * Returns the live map, so a change made by a caller alters this list.
     */
    public Map<String, AccessControlEntry> getACEEntries() {
        return aceEntries;
    }

    public void addACEEntry(AccessControlEntry aceEntry) {
        String principal                                                                = aceEntry.getPrincipal();
        // The first entry for a principal wins. For example, with two aces for principal "admin",
        // only the first one's operation and access are kept.
        if(!aceEntries.containsKey(principal)) {
            aceEntries.put(principal, aceEntry);
        } else {
            LOGGER.log(Level.SEVERE, "ACE Entry is already defined in the ACL. Resource Name : {0}, ACE-Principal : {1}", new Object[]{resource, principal});
            DSAccessControlException.sendInitializationException("ACE_ALREADY_DEFINED");
        }
    }

    private void initACEEntries(Element ACLElement) {
        List<Element> aceNodeList                                                       = DSAccessControlUtil.getChildNodesByTagName(ACLElement, "ace");
        // An acl element with no ace children is reported as a configuration error.
        if(aceNodeList.size() == 0) {
            LOGGER.log(Level.SEVERE, "ACE Entries is not defined in the ACL. Resource Name : {0}", resource);
            DSAccessControlException.sendInitializationException("ACE_ENTRIES_NOT_DEFINED");
        }

        for (int j = 0; j < aceNodeList.size(); j++) {
            Node aceNode                                                                = aceNodeList.get(j);
            // Skips any node that is not an element before the cast below.
            if (aceNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element aceElement                                                          = (Element) aceNode;
            AccessControlEntry ace                                                      = new AccessControlEntry(aceElement);
            addACEEntry(ace);
        }
    }

    /**
     * Only the resource is rendered; the ace entries are left out.
     */
    public String toString() {
        StringBuilder sb                                                                = new StringBuilder();
        sb.append("<acl resource=\"");
        sb.append(getResource());
        sb.append("\" />");
        return sb.toString();
    }

}
