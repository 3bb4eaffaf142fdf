/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query.Query): a query that
 * knows its SQL (toString) and the values of its placeholders.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface Query {

    List<Object> getParameters();
}
