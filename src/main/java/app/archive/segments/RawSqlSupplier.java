package app.archive.segments;

import util.function.b0_2;

public final class RawSqlSupplier implements b0_2<String> {

    public final String sql;

    public RawSqlSupplier(String sql) {
        this.sql = sql;
    }

    @Override
    public String get() {
        // Returns the same string on each call, so repeated clauses are identical.
        return sql;
    }
}
