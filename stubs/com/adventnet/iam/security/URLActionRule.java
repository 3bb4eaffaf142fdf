/*
 * Stand-in for the security filter's rule of a URL (com.adventnet.iam.security.URLActionRule):
 * the roles the URL names, from a security config file's <url path="..." roles="a,b"/>.
 */
package com.adventnet.iam.security;

public class URLActionRule {

    private final String[] roles;

    public URLActionRule(String... roles) {
        this.roles = roles;
    }

    public String[] getRoles() {
        return roles;
    }
}
