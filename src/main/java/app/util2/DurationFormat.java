/*
 * Formats a Duration as text in one of seven styles. formatDuration makes a builder and delegates
 * to appendDuration, which splits the duration into non-negative days, hours, minutes and seconds.
 * It then either writes a numeric layout or picks a string or plural resource by the largest
 * nonzero unit, passing all four parts as format arguments. Both number formats are static fields
 * shared by every call.
 */
package app.util2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Pair;

import com.einzelcode.woofmoo.R;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;

/**
 * Utility functions for displaying formatted durations.
 */
public final class DurationFormat extends DateUtils {
    /**
     * Uses the default locale's digits and grouping, so a large day count may print with a
     * separator.
     */
    public static final NumberFormat integerFormat;
    public static final NumberFormat twoDigitFormat;

    static {
        integerFormat = NumberFormat.getIntegerInstance();
        twoDigitFormat = NumberFormat.getIntegerInstance();
    }

    static {
        // Forces exactly two digits: 5 prints as 05 and 123 as 23; hours, minutes and seconds stay
        // below 60 after the modulo steps, so none is cut.
        twoDigitFormat.setMinimumIntegerDigits(2);
        twoDigitFormat.setMaximumIntegerDigits(2);
    }

    /**
     * The different possible duration styles.
     */
    public enum DurationStyle {
        NUMERIC,
        NUMERIC_REMAINING,
        SHORT,
        MEDIUM,
        MEDIUM_REMAINING,
        LONG,
        LONG_REMAINING
    }

    /**
     * Formats a duration into a new StringBuilder.
     *
     * @param duration the duration to use
     * @param style the style to use
     * @return a StringBuilder holding the formatted duration
     */
    public static StringBuilder formatDuration(Duration duration, DurationStyle style, Context context) {
        DurationStyle style2 = style;
        // The result equals appendDuration applied to an empty builder.
        StringBuilder builder = new StringBuilder(64);
        return DurationFormat.appendDuration(builder, duration, style2, context);
    }

    /**
     * Appends a formatted duration.
     *
     * @param out a StringBuilder that the output should be appended to
     * @param duration the duration to use
     * @param style the style to use
     * @return the given StringBuilder
     */
    public static StringBuilder appendDuration(StringBuilder out, Duration duration, final DurationStyle style, Context context) {
        StringBuilder sb = out;
        Duration Dtd = duration;
        DurationStyle style2 = style;
        Context context2 = context;
        final NumberFormat integerFormat = DurationFormat.integerFormat;
        final NumberFormat twoDigitFormat = DurationFormat.twoDigitFormat;

        // Every part is made non-negative, and only NUMERIC writes the sign. For example, getSeconds() =
        // 90061 gives 1 day and 1 second, with hours and minutes coming from toHours() % 24 and toMinutes() %
        // 60.
        long days = Math.abs(Dtd.getSeconds() / TimeUnit.DAYS.toSeconds(1));
        long hours = Math.abs(Dtd.toHours() % TimeUnit.DAYS.toHours(1));
        long minutes = Math.abs(Dtd.toMinutes() % TimeUnit.HOURS.toMinutes(1));
        // Nanoseconds are dropped, and getSeconds rounds toward negative infinity, so a duration
        // of -1.5 s gives seconds = 2.
        long seconds = Math.abs(Dtd.getSeconds() % TimeUnit.MINUTES.toSeconds(1));
        // Only days and hours get flags; minutes and seconds are tested inline in the style
        // branches.
        boolean hasDays = days > 0;
        boolean hasHours = hours > 0;
        switch (style2) {
            case NUMERIC:
                // Writes "-" when Dtd.isNegative() holds, because the parts below are absolute values.
                if (Dtd.isNegative()) {
                    sb.append("-");
                }
                // 3725 s prints as 1:02:05 and 90061 s as 1 01:01:01; hours are zero-padded only
                // when a day part precedes them.
                if (hasDays) {
                    sb.append(integerFormat.format(days));
                    sb.append(" ");
                    sb.append(twoDigitFormat.format(hours));
                    sb.append(":");
                    sb.append(twoDigitFormat.format(minutes));
                    sb.append(":");
                    sb.append(twoDigitFormat.format(seconds));
                } else {
                    sb.append(integerFormat.format(hours));
                    sb.append(":");
                    sb.append(twoDigitFormat.format(minutes));
                    sb.append(":");
                    sb.append(twoDigitFormat.format(seconds));
                }
                break;
            case NUMERIC_REMAINING:
                // All four parts are always passed, and the chosen resource decides which to show;
                // the day form is picked only when days > 0.
                sb.append(context2.getString(hasDays ? R.string.elapsed_time_short_format_d_hh_mm_ss_remaining
                        : R.string.elapsed_time_short_format_h_mm_ss_remaining, days, hours, minutes, seconds));
                break;
            case SHORT:
                // Picks the largest nonzero unit: 3725 s selects duration_short_hours, and a zero
                // duration selects duration_short_now.
                sb.append(context2.getString(hasDays ? R.string.duration_short_days : hasHours ? R.string.duration_short_hours : minutes > 0 ? R.string.duration_short_minutes :
                        seconds != 0
                                ? R.string.duration_short_seconds
                                : R.string.duration_short_now, days, hours, minutes, seconds));
                break;
            case MEDIUM:
                // Picks the largest nonzero unit, with a variant for when the next unit is zero:
                // 7200 s selects time_duration_medium_h0m and 7260 s time_duration_medium_h. Under
                // a minute, zero included, it is time_duration_medium_s.
                sb.append(context2.getString(hasDays ? hours > 0
                        ? R.string.time_duration_medium_d
                        : R.string.time_duration_medium_d0h : hasHours ? minutes > 0
                        ? R.string.time_duration_medium_h
                        : R.string.time_duration_medium_h0m : minutes > 0
                        ? seconds > 0
                        ? R.string.time_duration_medium_m
                        : R.string.time_duration_medium_m0s
                        : R.string.time_duration_medium_s, days, hours, minutes, seconds));
                break;
            case MEDIUM_REMAINING:
                // Same selection as MEDIUM, with the remaining resources.
                sb.append(context2.getString(hasDays ? hasHours
                        ? R.string.time_duration_medium_remaining_d
                        : R.string.time_duration_medium_remaining_d0h : hasHours ? minutes > 0
                        ? R.string.time_duration_medium_remaining_h
                        : R.string.time_duration_medium_remaining_h0m : minutes > 0
                        ? seconds > 0
                        ? R.string.time_duration_medium_remaining_m
                        : R.string.time_duration_medium_remaining_m0s
                        : R.string.time_duration_medium_remaining_s, days, hours, minutes, seconds));
                break;
            // The plural quantity is the leading unit, so 2 days 0 hours uses
            // time_duration_long_d0h with quantity 2, narrowed to int for getQuantityString.
            case LONG: {
                // first: plural resource, second: the quantity that selects the plural form
                Pair<Integer, Long> plural = (hasDays ? Pair.create(hasHours ?
                                R.plurals.time_duration_long_d
                                : R.plurals.time_duration_long_d0h, days)
                        : hasHours ? Pair.create(minutes > 0
                                ? R.plurals.time_duration_long_h
                                : R.plurals.time_duration_long_h0m, hours)
                        : minutes > 0 ? Pair.create(seconds > 0
                                ? R.plurals.time_duration_long_m
                                : R.plurals.time_duration_long_m0s, minutes)
                        : Pair.create(R.plurals.time_duration_long_s, seconds));
                sb.append(context2.getResources().getQuantityString(plural.first, plural.second.intValue(), days, hours, minutes, seconds));
                break;
            }
            // Mirrors LONG with the remaining plural resources.
            case LONG_REMAINING: {
                Pair<Integer, Long> plural2 = (hasDays ? Pair.create(hasHours ?
                                R.plurals.time_duration_long_remaining_d
                                : R.plurals.time_duration_long_remaining_d0h, days)
                        : hasHours ? Pair.create(minutes > 0
                                ? R.plurals.time_duration_long_remaining_h
                                : R.plurals.time_duration_long_remaining_h0m, hours)
                        : minutes > 0 ? Pair.create(seconds > 0
                                ? R.plurals.time_duration_long_remaining_m
                                : R.plurals.time_duration_long_remaining_m0s, minutes)
                        : Pair.create(R.plurals.time_duration_long_remaining_s, seconds));
                sb.append(context2.getResources().getQuantityString(plural2.first, plural2.second.intValue(), days, hours, minutes, seconds));
                break;
            }
            // No current constant reaches this; a null style throws NullPointerException at the
            // switch instead.
            default:
                throw new IllegalArgumentException();
        }

        // Returns the caller's own builder, so appends can be chained.
        return out;
    }
}
