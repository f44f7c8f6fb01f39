/*
 * Returns the String second element of an IntPair as the value for each DateFormats name map; any
 * other argument throws ClassCastException.
 */
package app.datetime;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Function;

public final class MonthNameExtractor implements Function
{
	public static final MonthNameExtractor INSTANCE = new MonthNameExtractor();
	
	@Override
	public final Object apply(Object v) {
        return (String) ((IntPair) v).getSecond();
    }
}
