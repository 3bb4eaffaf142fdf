/*
 * Stand-in for the persistence framework's ALTER TABLE query (com.adventnet.ds.query.AlterTableQuery).
 */
package com.adventnet.ds.query;

import java.util.List;

public interface AlterTableQuery {

    String getTableName();

    List<AlterOperation> getAlterOperations();
}
