/*
 * Stand-in for the host's security filter utility (com.adventnet.iam.security.SecurityUtil).
 * sign() is the service-to-service signature: "<service name>-<time>.<HMAC-SHA256 of the part before the dot>",
 * keyed by the setting "isc.signature.key".
 */
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    public static String sign() throws Exception {
        String key = Configuration.getString("isc.signature.key");
        if (key == null) {
            throw new IllegalStateException("isc.signature.key is not set");
        }
        String data = SecurityFilterProperties.getServiceName() + "-" + System.currentTimeMillis();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return data + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
