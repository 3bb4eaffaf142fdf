/*
 * Stand-in for the IAM user (com.adventnet.iam.User) of the host's sign-in service.
 */
package com.adventnet.iam;

import java.util.List;

public class User {

    private final long zuid;
    private final String loginName;
    private final String language;
    private final String country;
    private final long zoid;
    private final long zaid;
    private final boolean clientPortalUser;
    private final List<Group> groups;

    public User(long zuid, String loginName, String language, String country) {
        this(zuid, loginName, language, country, -1L, -1L, false, List.of());
    }

    /** A user of org zoid and account zaid, in the given sharing groups. */
    public User(long zuid, String loginName, String language, String country, long zoid, long zaid, boolean clientPortalUser, List<Group> groups) {
        this.zuid = zuid;
        this.loginName = loginName;
        this.language = language;
        this.country = country;
        this.zoid = zoid;
        this.zaid = zaid;
        this.clientPortalUser = clientPortalUser;
        this.groups = groups;
    }

    public long getZUID() {
        return zuid;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public long getZoid() {
        return zoid;
    }

    public long getZaid() {
        return zaid;
    }

    public boolean isClientPortalUser() {
        return clientPortalUser;
    }

    List<Group> getGroups() {
        return groups;
    }
}
