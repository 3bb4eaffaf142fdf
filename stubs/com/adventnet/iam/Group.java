/*
 * Stand-in for an IAM group (com.adventnet.iam.Group) of the host's sign-in service.
 */
package com.adventnet.iam;

public class Group {

    private final long zgid;

    public Group(long zgid) {
        this.zgid = zgid;
    }

    public long getZGID() {
        return zgid;
    }
}
