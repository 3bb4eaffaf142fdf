/*
 * Stand-in for the host's security filter utility (com.adventnet.iam.security.SecurityUtil): the
 * current request per thread (set by SecurityFilter), an XML parser, and the service signature.
 * sign() is the service-to-service signature: "<service name>-<time>.<HMAC-SHA256 of the part before the dot>",
 * keyed by the setting "isc.signature.key".
 */
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.EncryptUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    /** The request the filter is handling on this thread, or null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    static void setCurrentRequest(HttpServletRequest request) {
        CURRENT_REQUEST.set(request);
    }

    public static DocumentBuilder getDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign() throws Exception {
        String key = Configuration.getString("isc.signature.key");
        if (key == null) {
            throw new IllegalStateException("isc.signature.key is not set");
        }
        String data = SecurityFilterProperties.getServiceName() + "-" + System.currentTimeMillis();
        return data + "." + EncryptUtil.getHash(data, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    }
}
