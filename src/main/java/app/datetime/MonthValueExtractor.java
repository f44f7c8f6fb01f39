package app.datetime;

import v1.k_2;

import util.function.i_2;

public final class MonthValueExtractor implements i_2
{
	public static final MonthValueExtractor INSTANCE = new MonthValueExtractor();
	
	@Override
	public final Object apply(Object v) {
        // Any argument that is not a k_2 throws ClassCastException. The key is a_4 as a boxed
        // long.
        k_2 pair = (k_2) v;
        // reads DateFormats.FORMATTER, which initialises DateFormats if needed
        lf.c_2 formatter = DateFormats.FORMATTER;
        return (long) pair.a_4;
    }
}
