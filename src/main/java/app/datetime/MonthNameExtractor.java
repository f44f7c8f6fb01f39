package app.datetime;

import v1.k_2;

import util.function.i_2;

public final class MonthNameExtractor implements i_2
{
	public static final MonthNameExtractor INSTANCE = new MonthNameExtractor();
	
	@Override
	public final Object apply(Object v) {
        // The cast throws ClassCastException unless field b holds a String.
        return (String) ((k_2) v).b;
    }
}
