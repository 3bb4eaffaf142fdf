/*
 * Stand-in for an IAM role (com.adventnet.iam.Role) of the host's sign-in service.
 */
package com.adventnet.iam;

public class Role {

    private final String roleName;

    public Role(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }
}
