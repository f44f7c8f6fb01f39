/*
 * Returns the same stored SQL fragment on every call, so a generator repeats it unchanged.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class RawSqlSupplier implements Supplier<String> {

    public final String sql;

    public RawSqlSupplier(String sql) {
        this.sql = sql;
    }

    @Override
    public String get() {
        return sql;
    }
}
