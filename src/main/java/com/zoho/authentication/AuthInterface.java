/*
 * Declares queries about the current caller: account and user IDs, login name, locale,
 * authentication state, a role check and account IDs by role.
 */
package com.zoho.authentication;

import java.util.List;
import java.util.Locale;

public interface AuthInterface
{
	public Long getAccountID();

	public String getLoginName();

	public Long getUserID();

	public boolean isUserExists(String roleName);

	public List<Long> getAccountIDs(List<String> roles) throws Exception;

	public Locale getLocale();

	public boolean isUserAuthenticated();
}
