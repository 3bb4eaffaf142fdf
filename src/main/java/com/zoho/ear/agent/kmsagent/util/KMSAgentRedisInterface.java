/*
 * Contract for the remote key cache: fetch a token's field map, store key and IV strings under a
 * token, and prepare the connection through init.
 */
package com.zoho.ear.agent.kmsagent.util;

import java.util.Map;

public interface KMSAgentRedisInterface {
    public Map<String, String> getKMSAgentRedisKey(String keytoken);
    public void setKMSAgentRedisKey(String keytoken, String key, String iv);
    public void init();
}
