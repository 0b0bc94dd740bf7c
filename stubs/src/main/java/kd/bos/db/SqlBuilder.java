// Platform stand-in: SQL built in parts, joined by a space, with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... partParams) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(part);
        params.addAll(Arrays.asList(partParams));
        return this;
    }

    /** Gives "part IN (?, ...)", one parameter per value. */
    public SqlBuilder appendIn(String part, Collection<?> values) {
        return append(part + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
    }

    public SqlBuilder appendIn(String part, Object[] values) {
        return appendIn(part, Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
