package app.datetime;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Function;
import org.threeten.bp.format.DateTimeFormatter;

public final class DayValueExtractor implements Function
{
	public static final DayValueExtractor INSTANCE = new DayValueExtractor();
	
	@Override
	public final Object apply(Object v) {
        // Any argument that is not a IntPair throws ClassCastException. The key is getFirst() as a boxed
        // long.
        IntPair pair = (IntPair) v;
        // reads DateFormats.FORMATTER, which initialises DateFormats if needed
        DateTimeFormatter formatter = DateFormats.FORMATTER;
        return (long) pair.getFirst();
    }
}
