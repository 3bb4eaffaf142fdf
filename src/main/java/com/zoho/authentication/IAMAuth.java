/*
 * Answers questions about the user that IAMUtil reports as current, reading that user fresh on
 * each call. With no current user, the ID getters return -1 and the name and locale getters return
 * null. Role lookup scans every role the service API lists.
 */
package com.zoho.authentication;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Role;
import com.adventnet.iam.User;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class IAMAuth implements AuthInterface 
{

	@Override
	public Long getAccountID () 
	{
		User user = IAMUtil.getCurrentUser();
		return user != null ? user.getZUID() : -1L;
	}
	
	@Override
	public String getLoginName() 
	{
		User user = IAMUtil.getCurrentUser();
		return user != null ? user.getLoginName() : null;
	}

	@Override
	public Long getUserID () 
	{
		User user = IAMUtil.getCurrentUser();
		// Returns the same ZUID as getAccountID.
		return user != null ? user.getZUID() : -1L;
	}
	
	@Override
	public boolean isUserExists(String roleName) 
	{
		Collection<Role> roles = IAMProxy.getInstance().getServiceAPI().getAllRoles();
		for(Role role : roles) {
			// Exact, case-sensitive match that returns on the first hit.
			if(role.getRoleName().equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Long> getAccountIDs (List<String> roles) throws Exception 
	{
		return null;
	}

    @Override
    public Locale getLocale() 
    {
		User user = IAMUtil.getCurrentUser();
		// Built from the user's language and country values.
		return user != null ? new Locale(user.getLanguage(),user.getCountry()) : null;
    }

    @Override
    public boolean isUserAuthenticated() {
        User user = IAMUtil.getCurrentUser();
        return user != null;
    }

	
}
