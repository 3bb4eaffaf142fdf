/*
 * Stand-in for the security filter's authentication provider
 * (com.adventnet.iam.security.AuthenticationProvider): the data spaces each user owns, as the host
 * registers them with addDataSpace.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationProvider {

    private final Map<Long, List<String>> dataSpaces = new ConcurrentHashMap<>();

    public void addDataSpace(long zuid, String dataSpace) {
        dataSpaces.computeIfAbsent(zuid, z -> new CopyOnWriteArrayList<>()).add(dataSpace);
    }

    public List<String> getDataSpacesForCurrentUser(HttpServletRequest request) {
        User user = IAMUtil.getCurrentUser();
        return user == null ? null : dataSpaces.get(user.getZUID());
    }
}
