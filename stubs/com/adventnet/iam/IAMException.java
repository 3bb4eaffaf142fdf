/*
 * Stand-in for the sign-in service's failure (com.adventnet.iam.IAMException).
 */
package com.adventnet.iam;

public class IAMException extends Exception {

    public IAMException(String message) {
        super(message);
    }
}
