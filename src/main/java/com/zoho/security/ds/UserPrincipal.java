/*
 * Lists the principal kinds whose string values UserPermission adds to its principal list,
 * sometimes with a role name or id appended.
 */
package com.zoho.security.ds;

public enum UserPrincipal {

	PUBLIC_USER("PublicUser"),
	CLIENT_PORTAL_USER("ClientPortalUser"),
	SYSTEM_USER("SystemUser"),
	SCHEDULER("Scheduler"),
	CURRENT_USER("CurrentUser"),
	SHARED_USER("SharedUser"),
	ROLE("Role"),
	AUTH_USER("AuthUser"),
	ZGID("Zgid"),
	ZOID("Zoid");
	
	private String value;
	
	private UserPrincipal(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
