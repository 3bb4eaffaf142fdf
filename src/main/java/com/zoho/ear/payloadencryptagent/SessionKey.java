/*
 * Pairs a session key string with its expiry time and reports whether that time has passed.
 */
package com.zoho.ear.payloadencryptagent;

import java.sql.Timestamp;

public class SessionKey {

  private String key;
  private Timestamp expiry;
  
  public SessionKey ( String key, Timestamp expiry ){
    this.key = key;
    this.expiry = expiry;
  }
  
  public String getKey(){
    return this.key;
  }
  
  public Timestamp getExpiry(){
    return this.expiry;
  }
  
  public boolean isExpired(){
    Timestamp now = new Timestamp(System.currentTimeMillis());
    // The check is strictly after, so at the exact expiry instant the key still counts as valid.
    if(now.after(this.expiry)){
      return true;
    }
    return false;
  }
}
