/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * Comparators: 0 equal, 6 at most, 7 less than, 10 starts with. Terms are joined with AND.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Criteria {

    private final List<Object[]> terms = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        terms.add(new Object[] {column, value, comparator, caseSensitive});
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    private Criteria() {
    }

    public Criteria and(Criteria other) {
        Criteria joined = new Criteria();
        joined.terms.addAll(terms);
        joined.terms.addAll(other.terms);
        return joined;
    }

    public String getTableName() {
        return ((Column) terms.get(0)[0]).getTableName();
    }

    /**
     * The SQL condition, with its values added to params; columnName names a column in SQL.
     */
    public String toSQL(List<Object> params, Function<Column, String> columnName) {
        StringBuilder sql = new StringBuilder();
        for (Object[] term : terms) {
            String column = columnName.apply((Column) term[0]);
            Object value = term[1];
            boolean ignoreCase = value instanceof String && !(Boolean) term[3];
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            if (value == null) {
                sql.append(column).append(" IS NULL");
                continue;
            }
            String operator;
            switch ((Integer) term[2]) {
                case 0: operator = " = "; break;
                case 6: operator = " <= "; break;
                case 7: operator = " < "; break;
                case 10: operator = " LIKE "; value = value.toString().replace("%", "\\%").replace("_", "\\_") + "%"; break;
                // This stub turns only comparators 0, 6, 7 and 10 into SQL and throws
                // IllegalArgumentException for any other, whereas the framework's Criteria also
                // accepts its other comparators, such as not equal.
                default: throw new IllegalArgumentException("Unsupported comparator " + term[2]);
            }
            sql.append(ignoreCase ? "LOWER(" + column + ")" : column).append(operator).append(ignoreCase ? "LOWER(?)" : "?");
            params.add(value);
        }
        return sql.toString();
    }
}
