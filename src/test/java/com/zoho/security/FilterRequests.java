/*
 * Runs a call inside a request handled by SecurityFilter, as a servlet container would. The
 * request is a dynamic proxy that answers only its URI and role checks. The call runs as the
 * filter chain's next step, and its result or exception is handed back to the caller after
 * doFilter returns.
 */
package com.zoho.security;

import com.adventnet.iam.security.SecurityFilter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/** Runs a call inside a request that the security filter stand-in handles, as the container would. */
public class FilterRequests {

    /**
     * The response passed to the filter is null, and the result is cast to T without a check.
     */
    public static <T> T run(SecurityFilter filter, String uri, Set<String> roles, Callable<T> call) throws Exception {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FilterRequests.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI": return uri;
                        case "isUserInRole": return roles.contains(args[0]);
                        // Every other request method answers false if it returns boolean and null
                        // otherwise.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        List<Object> result = new ArrayList<>();
        // The chain catches the call's exception so that doFilter returns normally and the
        // exception is rethrown below unwrapped; tests can then assert its exact type.
        filter.doFilter(request, null, (req, res) -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                result.add(e);
            }
        });
        // If the filter never invokes the chain, result stays empty and get(0) throws
        // IndexOutOfBoundsException.
        if (result.get(0) instanceof Exception) {
            throw (Exception) result.get(0);
        }
        return (T) result.get(0);
    }
}
