/*
 * Writes rows of text fields as delimited records to a caller-supplied Writer. writeField emits
 * one field at a time and uses the shared rowStart flag to decide whether a separator comes first.
 * close only flushes, so the underlying Writer stays open.
 */
package csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes fields separated by separator. A field is quoted when quoteAll is set or when it holds
 * the separator, the quote or a line break; quotes inside it are doubled. The caller ends each
 * row by writing lineEnd and setting rowStart.
 */
public class CsvWriter implements Closeable {
    public final Writer out;
    public final char separator;
    public final char quote;
    public final boolean quoteAll;
    public final char[] lineEnd;
    /**
     * True before the first field of a row, so no separator is written before it.
     */
    public boolean rowStart = true;

    public CsvWriter(Writer out, char separator, char quote, boolean quoteAll, char[] lineEnd) {
        this.out = out;
        this.separator = separator;
        this.quote = quote;
        this.quoteAll = quoteAll;
        this.lineEnd = lineEnd;
    }

    /**
     * A null value writes an empty field.
     */
    public void writeField(String value) throws IOException {
        if (!rowStart) {
            out.write(separator);
        }
        rowStart = false;
        if (value == null) {
            return;
        }
        // Scanning stops at the first character that forces quoting, and with quoteAll set the
        // loop body never runs; for example, with separator ',' the value a,b is written as "a,b".
        boolean quoted = quoteAll;
        for (int i = 0; !quoted && i < value.length(); i++) {
            final char c = value.charAt(i);
            quoted = c == separator || c == quote || c == '\n' || c == '\r';
        }
        if (!quoted) {
            out.write(value);
            return;
        }
        out.write(quote);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Each quote character is written twice, so with quote '"' the value say "hi" comes
            // out as "say ""hi""".
            if (c == quote) {
                out.write(quote);
            }
            out.write(c);
        }
        out.write(quote);
    }

    @Override
    public void close() throws IOException {
        out.flush();
    }
}
