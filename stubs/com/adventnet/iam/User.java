/*
 * Stand-in for the IAM user (com.adventnet.iam.User) of the host's sign-in service.
 */
package com.adventnet.iam;

public class User {

    private final long zuid;
    private final String loginName;
    private final String language;
    private final String country;

    public User(long zuid, String loginName, String language, String country) {
        this.zuid = zuid;
        this.loginName = loginName;
        this.language = language;
        this.country = country;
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
}
