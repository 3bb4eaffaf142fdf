/*
 * Holds one access check's user and dataspace ids, the resource name, the principal strings
 * derived from the current request, and the access control list configured for the resource.
 * updateCredentials fills the principals first and then loads the list. Principals are appended to
 * a mutable list, so calling updatePrincipals twice duplicates them.
 */
package com.zoho.security.ds;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.ds.rule.AccessControlList;
import com.zoho.security.ds.rule.DSAccessControlConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserPermission {

    private static final Logger LOGGER = Logger.getLogger(UserPermission.class.getName());
    /**
     * The value -1 marks an unset id, and the id-equality test applies only when both ids are set.
     */
    private long id = -1;
    private long dataspaceID = -1;
    private String resource = null;
    /**
     * The list starts empty and is appended to; a list passed to setPrincipals must accept adds if
     * updatePrincipals runs afterwards.
     */
    private List<String> principals = new ArrayList<>();
    private AccessControlList accessControlList = null;

    public UserPermission(long id, long dstID, String resource) {
        this.id = id;
        this.dataspaceID = dstID;
        this.resource = resource;
    }

    public long getId() {
        return id;
    }

    public long getDataspaceID() {
        return dataspaceID;
    }

    public String getResource() {
        return resource;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }

    public List<String> getPrincipals() {
        return principals;
    }
    
    public AccessControlList getAccessControlList() {
        return accessControlList;
    }

    public void updateCredentials() {
        updatePrincipals();
        updateAccessControlList();
    }

    public void updateAccessControlList() {
        // The result is null when no rule is configured for the resource, and DSAccessControl then
        // denies access where the security configuration is loaded.
        this.accessControlList = DSAccessControlConfig.getAccessControl(resource);
    }

    /**
     * With no request, a configured service name yields SystemUser, otherwise Scheduler, and
     * nothing else is added.
     */
    public void updatePrincipals() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        if (request == null) {
            if (SecurityFilterProperties.getServiceName() != null) {
                this.principals.add(UserPrincipal.SYSTEM_USER.getValue());
            } else {
                this.principals.add(UserPrincipal.SCHEDULER.getValue());
            }
            return;
        }
        if (request instanceof SecurityRequestWrapper) {
            SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) request;
            User user = IAMUtil.getCurrentUser();
            if (user == null) {
                this.principals.add(UserPrincipal.PUBLIC_USER.getValue());
                return;
            }
            // This branch matches only when the resource equals the user's zaid as a string. It
            // returns early, so roles, groups and the zoid are skipped.
            if (user.isClientPortalUser() && resource != null && resource.equals(String.valueOf(user.getZaid()))) {
                this.principals.add(UserPrincipal.CLIENT_PORTAL_USER.getValue());
                return;
            }
            List<String> dataspaces = SecurityFilterProperties.getInstance(request).getAuthenticationProvider().getDataSpacesForCurrentUser(request);
            // CurrentUser is added when both ids are set and equal, for example 42 and 42, or when
            // the resource is one of the user's dataspaces. Otherwise the configured
            // UserPermissionAPI may grant SharedUser.
            if (((id != -1 && dataspaceID != -1) && id == dataspaceID) || (dataspaces != null && resource != null && dataspaces.contains(resource))) {
                this.principals.add(UserPrincipal.CURRENT_USER.getValue());
            } else if (DSAccessControlConfig.getUserPermissionAPIImpl() != null && DSAccessControlConfig.getUserPermissionAPIImpl().isSharedUser(secureRequest, id, dataspaceID, resource)) {
                this.principals.add(UserPrincipal.SHARED_USER.getValue());
            }
            // Each role named by the URL rule that the user holds is added as "Role:" plus the
            // role name, for example "Role:Admin".
            if (secureRequest.getURLActionRule() != null) {
                String[] roles = secureRequest.getURLActionRule().getRoles();
                if (roles != null) {
                    for (String role : roles) {
                        if (secureRequest.isUserInRole(role)) {
                            this.principals.add(UserPrincipal.ROLE.getValue() + ":" + role);
                        }
                    }
                }
            }
            // Every authenticated user who reaches this point gets AuthUser, along with the group
            // and zoid entries below.
            this.principals.add(UserPrincipal.AUTH_USER.getValue());
            try {
                Iterator<Group> groups = IAMUtil.getCurrentUserGroupsForSharingIterator();
                if (groups != null) {
                    while (groups.hasNext()) {
                        Group group = groups.next();
                        // There is no separator, so "Zgid" with group id 7 gives "Zgid7", unlike
                        // the role form, which uses a colon.
                        this.principals.add(UserPrincipal.ZGID.getValue() + String.valueOf(group.getZGID()));
                    }
                }
            } catch (IAMException e) {
                // A failed group lookup is only logged, so the zoid principal is still added.
                LOGGER.log(Level.SEVERE, "IAM Exception on getting groups {0}", e.getMessage());
            }
            this.principals.add(UserPrincipal.ZOID.getValue() + user.getZoid());
        } else {
            // Any other request type gets no principals at all.
            LOGGER.log(Level.SEVERE, "Instance of the Request is not SecurityRequestWrapper : {0}", request.getClass().getName());
        }
    }
}
