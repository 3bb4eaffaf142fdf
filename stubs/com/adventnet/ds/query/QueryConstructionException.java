/*
 * Stand-in for the persistence framework's failure to build SQL (com.adventnet.ds.query).
 */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
