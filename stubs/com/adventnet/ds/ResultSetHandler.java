/*
 * Stand-in for the persistence framework's result reader (com.adventnet.ds.ResultSetHandler): a
 * class with a no-argument constructor that reads the rows of a query.
 */
package com.adventnet.ds;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {

    void handle(ResultSet rs) throws SQLException;
}
