/*
 * Stand-in for the security filter's request wrapper (com.adventnet.iam.security.SecurityRequestWrapper):
 * the request with the rule of its URL; isUserInRole is the container's answer.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private final URLActionRule urlActionRule;

    public SecurityRequestWrapper(HttpServletRequest request, URLActionRule urlActionRule) {
        super(request);
        this.urlActionRule = urlActionRule;
    }

    public URLActionRule getURLActionRule() {
        return urlActionRule;
    }
}
