/*
 * Builds, at class initialisation, a formatter for text made of a full month name, a day and a
 * four-digit year. Stream.indexed pairs each name with its number, the extractor functions turn
 * the pairs into Long-keyed maps, and appendText takes those maps as the field text. Only
 * FORMATTER is kept; a second builder for weekday, date and time text reuses the same fields and
 * the same value function.
 */
package app.datetime;

import java.util.Map;

import org.threeten.bp.chrono.IsoChronology;

import org.threeten.bp.format.ResolverStyle;
import org.threeten.bp.format.SignStyle;
import org.threeten.bp.format.TextStyle;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

public final class DateFormats
{
	public static final DateTimeFormatter FORMATTER;
	
	static
	{
		// indexed(1, 1) starts at 1 and steps by 1, so the pairs run from (1, January) to (12,
		// December), matching MONTH_OF_YEAR values.
		Stream months = Stream.of(new String[]{"January","February","March","April","May","June","July","August",
				"September","October","November","December"}).indexed(1, 1);
		YearValueExtractor monthKey = YearValueExtractor.INSTANCE;
		MonthNameExtractor name = MonthNameExtractor.INSTANCE;
		// YearValueExtractor reads the same field IntPair.first as the Month and Day extractors, so these
		// keys match theirs. Called from this static block, its FORMATTER read sees the field
		// still unset.
		Map monthNames = (Map) months.collect(Collectors.toUnmodifiableMap(monthKey, name));
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// Together with parseLenient, parsing accepts the month name in any letter case and
		// relaxes how text and sign styles are matched.
		builder.parseCaseInsensitive();
		builder.parseLenient();
		ChronoField monthOfYear = ChronoField.MONTH_OF_YEAR;
		// appendText looks text up by Long key, which is why the extractors box the index as long;
		// for month 3 the key is 3L and the text is March.
		builder.appendText(monthOfYear, monthNames);
		builder.appendLiteral(' ');
		ChronoField dayOfMonth = ChronoField.DAY_OF_MONTH;
		SignStyle notNegative = SignStyle.NOT_NEGATIVE;
		// The day takes one or two digits and no sign, so both 5 and 05 parse, while printing
		// gives 5.
		DateTimeFormatterBuilder dateBuilder = builder.appendValue(dayOfMonth, 1, 2, notNegative);
		dateBuilder.appendLiteral(", ");
		ChronoField year = ChronoField.YEAR;
		// The year is fixed at exactly four digits.
		dateBuilder.appendValue(year, 4);
		DateTimeFormatter formatter = dateBuilder.toFormatter();
		ResolverStyle smart = ResolverStyle.SMART;
		// Resolver and chronology are applied to the copies returned by withResolverStyle and
		// withChronology, and only the final result is stored.
		DateTimeFormatter smartFormatter = formatter.withResolverStyle(smart);
		IsoChronology chronology = IsoChronology.INSTANCE;
		FORMATTER = smartFormatter.withChronology(chronology);
		// Keys run from 1 for Mon to 7 for Sun, matching ISO DAY_OF_WEEK numbering.
		Map dayNames = (Map) Stream.of(new String[]{"Mon","Tue","Wed","Thu","Fri","Sat","Sun"}).indexed(1, 1)
				.collect(Collectors.toUnmodifiableMap(DayValueExtractor.INSTANCE, name));
		// Keys run from 1 for Jan to 12 for Dec; MonthNameExtractor supplies the values of all
		// three maps.
		Map shortMonthNames = (Map) Stream.of(new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov",
				"Dec"}).indexed(1, 1).collect(Collectors.toUnmodifiableMap(MonthValueExtractor.INSTANCE, name));
		// second formatter: built, but its result is not kept
		DateTimeFormatterBuilder weekdayBuilder = new DateTimeFormatterBuilder();
		weekdayBuilder.parseCaseInsensitive();
		weekdayBuilder.parseLenient();
		// The weekday and its comma form an optional prefix, so text with or without it parses.
		weekdayBuilder.optionalStart();
		weekdayBuilder.appendText(ChronoField.DAY_OF_WEEK, dayNames);
		weekdayBuilder.appendLiteral(", ");
		weekdayBuilder.optionalEnd();
		DateTimeFormatterBuilder timeBuilder = weekdayBuilder.appendValue(dayOfMonth, 1, 2, notNegative);
		timeBuilder.appendLiteral(' ');
		timeBuilder.appendText(monthOfYear, shortMonthNames);
		timeBuilder.appendLiteral(' ');
		timeBuilder.appendValue(year, 4);
		timeBuilder.appendLiteral(' ');
		// Hour and minute are fixed at two digits, and seconds appear only inside the optional
		// section that follows.
		timeBuilder.appendValue(ChronoField.HOUR_OF_DAY, 2);
		timeBuilder.appendLiteral(':');
		timeBuilder.appendValue(ChronoField.MINUTE_OF_HOUR, 2);
		timeBuilder.optionalStart();
		timeBuilder.appendLiteral(':');
		timeBuilder.appendValue(ChronoField.SECOND_OF_MINUTE, 2);
		timeBuilder.optionalEnd();
		timeBuilder.appendLiteral(' ');
		timeBuilder.optionalStart();
		timeBuilder.appendZoneText(TextStyle.SHORT);
		timeBuilder.optionalEnd();
		timeBuilder.optionalStart();
		// The offset prints as a sign with hours and minutes and no colon, and a zero offset
		// prints as GMT.
		timeBuilder.appendOffset("+HHMM", "GMT");
		timeBuilder.toFormatter().withResolverStyle(smart).withChronology(chronology);
	}
}
