/*
 * Serializes threetenbp Instant and Duration values into Bundles and Parcels and lazily resolves a
 * shared default ZoneId. Each write method pairs with a Creator that reads the same fields in the
 * same order. A presence int comes first, so nulls survive the round trip.
 */
package app.util2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;

import org.threeten.bp.zone.ZoneRulesException;
import org.threeten.bp.zone.ZoneRulesProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class ThreeTenParcelables {
    /**
     * Cache filled by getDefaultZone; it stays null until the first successful call, so read it
     * through that method.
     */
    public static ZoneId defaultZone;

    @NonNull public static Instant readInstant(@NonNull final Bundle bundle) {
        // A missing NANO key reads as 0, matching instantToBundle, which omits it. Example: 1.5
        // seconds after the epoch stores EPOCH_SECOND 1 and NANO 500000000.
        return Instant.ofEpochSecond(bundle.getLong("EPOCH_SECOND"), bundle.getInt("NANO", 0));
    }

    @NonNull public static Bundle instantToBundle(@NonNull final Instant instant) {
        final Bundle bundle = new Bundle(2);
        bundle.putLong("EPOCH_SECOND", instant.getEpochSecond());
        if (instant.getNano() != 0) bundle.putInt("NANO", instant.getNano());
        return bundle;
    }

    public static final Parcelable.Creator<Duration> BASE_TIME_CREATOR = new Parcelable.Creator<Duration>() {
        public Duration createFromParcel(Parcel in) {
            // A leading 0 flag, which writeBaseTime writes for null, yields null; otherwise
            // seconds and then nanos are read.
            return in.readInt() == 0 ? null : Duration.ofSeconds(in.readLong(), in.readInt());
        }

        public Duration[] newArray(int size) {
            return new Duration[size];
        }
    };

    public static void writeBaseTime(@NonNull final Parcel out, @Nullable final Duration time) {
        out.writeInt(time == null ? 0 : 1);
        if (time == null) return;
        out.writeLong(time.getSeconds());
        out.writeInt(time.getNano());
    }

    public static final Parcelable.Creator<Instant> INSTANT_CREATOR = new Parcelable.Creator<Instant>() {
        @Nullable public Instant createFromParcel(@NonNull final Parcel in) {
            return in.readInt() == 0 ? null : Instant.ofEpochSecond(in.readLong(), in.readInt());
        }

        @NonNull public Instant[] newArray(int size) {
            return new Instant[size];
        }
    };

    public static void writeInstant(@NonNull final Parcel out, @Nullable final Instant instant) {
        out.writeInt(instant == null ? 0 : 1);
        if (instant == null) return;
        out.writeLong(instant.getEpochSecond());
        out.writeInt(instant.getNano());
    }

    /**
     * Synchronized so that concurrent first calls resolve the zone once. On ZoneRulesException the
     * available zone ids are logged to Crashlytics and the exception is rethrown, leaving the
     * cache null so the next call tries again.
     */
    @NonNull public static synchronized ZoneId getDefaultZone() {
        if (defaultZone == null) {
            try {
                defaultZone = ZoneId.of("America/New_York");
            } catch (ZoneRulesException e) {
                FirebaseCrashlytics.getInstance().log("AvailableZoneIds: " + TextUtils.join(", ", ZoneRulesProvider.getAvailableZoneIds()));
                throw e;
            }
        }
        return defaultZone;
    }
}
