package app.datetime;

import java.util.Map;

import kf.m_2;

import lf.k_2;
import lf.l_2;
import lf.o_2;

import v1.g_2;
import v1.u_2;

public final class DateFormats
{
	public static final lf.c_2 FORMATTER;
	
	static
	{
		u_2 months = u_2.l0(new String[]{"January","February","March","April","May","June","July","August",
				"September","October","November","December"}).U(1, 1);
		YearValueExtractor monthKey = YearValueExtractor.INSTANCE;
		MonthNameExtractor name = MonthNameExtractor.INSTANCE;
		// YearValueExtractor reads the same field a_4 as the Month and Day extractors, so these
		// keys match theirs. Called from this static block, its FORMATTER read sees the field
		// still unset.
		Map monthNames = (Map) months.g(g_2.f(monthKey, name));
		lf.d_2 builder = new lf.d_2();
		lf.d_2.p_2 insensitive = lf.d_2.p_2.INSENSITIVE;
		// Both flags are set before any field, so they apply to the whole pattern.
		builder.c(insensitive);
		lf.d_2.p_2 lenient = lf.d_2.p_2.LENIENT;
		builder.c(lenient);
		nf.a monthOfYear = nf.a.MONTH_OF_YEAR;
		builder.j(monthOfYear, monthNames);
		builder.d(' ');
		nf.a dayOfMonth = nf.a.DAY_OF_MONTH;
		l_2 notNegative = l_2.NOT_NEGATIVE;
		// The pattern is month name, space, day of one or two non-negative digits, ", ", then a
		// four-digit year.
		lf.d_2 dateBuilder = builder.o(dayOfMonth, 1, 2, notNegative);
		dateBuilder.e(", ");
		nf.a year = nf.a.YEAR;
		dateBuilder.n(year, 4);
		lf.c_2 formatter = dateBuilder.s();
		k_2 smart = k_2.SMART;
		// Resolver and chronology are applied to the copies returned by i and h, and only the
		// final result is stored.
		lf.c_2 smartFormatter = formatter.i(smart);
		m_2 chronology = m_2.d;
		FORMATTER = smartFormatter.h(chronology);
		Map dayNames = u_2.l0(new String[]{"Mon","Tue","Wed","Thu","Fri","Sat","Sun"}).U(1, 1)
				.g(g_2.f(DayValueExtractor.INSTANCE, name));
		Map shortMonthNames = u_2.l0(new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov",
				"Dec"}).U(1, 1).g(g_2.f(MonthValueExtractor.INSTANCE, name));
		// second formatter: built, but its result is not kept
		lf.d_2 weekdayBuilder = new lf.d_2();
		weekdayBuilder.c(insensitive);
		weekdayBuilder.c(lenient);
		weekdayBuilder.r();
		weekdayBuilder.j(nf.a.DAY_OF_WEEK, dayNames);
		weekdayBuilder.e(", ");
		weekdayBuilder.q();
		lf.d_2 timeBuilder = weekdayBuilder.o(dayOfMonth, 1, 2, notNegative);
		timeBuilder.d(' ');
		timeBuilder.j(monthOfYear, shortMonthNames);
		timeBuilder.d(' ');
		timeBuilder.n(year, 4);
		timeBuilder.d(' ');
		timeBuilder.n(nf.a.HOUR_OF_DAY, 2);
		timeBuilder.d(':');
		timeBuilder.n(nf.a.MINUTE_OF_HOUR, 2);
		timeBuilder.r();
		timeBuilder.d(':');
		timeBuilder.n(nf.a.SECOND_OF_MINUTE, 2);
		timeBuilder.q();
		timeBuilder.d(' ');
		timeBuilder.r();
		timeBuilder.p(o_2.SHORT);
		timeBuilder.q();
		timeBuilder.r();
		timeBuilder.h("+HHMM", "GMT");
		timeBuilder.s().i(smart).h(chronology);
	}
}
