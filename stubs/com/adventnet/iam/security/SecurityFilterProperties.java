/*
 * Stand-in for the security filter's settings (com.adventnet.iam.security.SecurityFilterProperties):
 * the service name is the setting "service.name"; each loaded filter (SecurityFilter) has one
 * instance, listed in FILTER_INSTANCES, with its security config files, the URL rules read from
 * them (<urls><url path="..." roles="a,b"/></urls>), its authentication provider and its
 * payload-encryption key manager.
 */
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

    /** The loaded filters; null until the first one loads. */
    public static List<SecurityFilterProperties> FILTER_INSTANCES = null;

    private final List<File> securityConfigFiles;
    private final Map<String, URLActionRule> urlRules = new HashMap<>();
    private final AuthenticationProvider authenticationProvider = new AuthenticationProvider();
    private PayloadEncryptionKeyManager payloadEncryptionKeyManager;

    public SecurityFilterProperties(List<File> securityConfigFiles) throws Exception {
        this.securityConfigFiles = securityConfigFiles;
        for (File file : securityConfigFiles) {
            NodeList urls = SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName("url");
            for (int i = 0; i < urls.getLength(); i++) {
                Element url = (Element) urls.item(i);
                urlRules.put(url.getAttribute("path"), new URLActionRule(url.getAttribute("roles").split(",")));
            }
        }
    }

    public static String getServiceName() {
        return Configuration.getString("service.name");
    }

    /** The filter that handles the request: the first one loaded. */
    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return FILTER_INSTANCES == null || FILTER_INSTANCES.isEmpty() ? null : FILTER_INSTANCES.get(0);
    }

    public List<File> getSecurityConfigFiles() {
        return securityConfigFiles;
    }

    public AuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider;
    }

    public PayloadEncryptionKeyManager getPayloadEncryptionKeyManager() {
        return payloadEncryptionKeyManager;
    }

    void setPayloadEncryptionKeyManager(PayloadEncryptionKeyManager keyManager) {
        this.payloadEncryptionKeyManager = keyManager;
    }

    URLActionRule getURLActionRule(String path) {
        return urlRules.get(path);
    }
}
