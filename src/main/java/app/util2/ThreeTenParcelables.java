package app.util2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jf.b_2;
import jf.c_2;
import jf.p_2;

import org.threeten.bp.zone.ZoneRulesException;

public final class ThreeTenParcelables {
    /**
     * Cache filled by getDefaultZone.
     */
    public static p_2 defaultZone;

    @NonNull public static c_2 readInstant(@NonNull final Bundle bundle) {
        // NANO is optional and reads as 0 when absent, matching instantToBundle, which omits zero.
        return c_2.z(bundle.getLong("EPOCH_SECOND"), bundle.getInt("NANO", 0));
    }

    @NonNull public static Bundle instantToBundle(@NonNull final c_2 instant) {
        final Bundle bundle = new Bundle(2);
        bundle.putLong("EPOCH_SECOND", instant.b);
        if (instant.c != 0) bundle.putInt("NANO", instant.c);
        return bundle;
    }

    public static final Parcelable.Creator<b_2> BASE_TIME_CREATOR = new Parcelable.Creator<b_2>() {
        public b_2 createFromParcel(Parcel in) {
            // Layout is an int flag (0 means null), then a long and an int. This must match
            // writeBaseTime exactly.
            return in.readInt() == 0 ? null : b_2.t(in.readLong(), in.readInt());
        }

        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };

    public static void writeBaseTime(@NonNull final Parcel out, @Nullable final b_2 time) {
        out.writeInt(time == null ? 0 : 1);
        if (time == null) return;
        out.writeLong(time.b);
        out.writeInt(time.c);
    }

    public static final Parcelable.Creator<c_2> INSTANT_CREATOR = new Parcelable.Creator<c_2>() {
        @Nullable public c_2 createFromParcel(@NonNull final Parcel in) {
            // Layout is an int flag (0 means null), then a long and an int. This must match
            // writeInstant exactly.
            return in.readInt() == 0 ? null : c_2.z(in.readLong(), in.readInt());
        }

        @NonNull public c_2[] newArray(int size) {
            return new c_2[size];
        }
    };

    public static void writeInstant(@NonNull final Parcel out, @Nullable final c_2 instant) {
        out.writeInt(instant == null ? 0 : 1);
        if (instant == null) return;
        out.writeLong(instant.b);
        out.writeInt(instant.c);
    }

    /**
     * Resolved on first use and cached. On ZoneRulesException the available zone ids are logged
     * before rethrowing. Nothing is cached then, so the next call tries again.
     */
    @NonNull public static synchronized p_2 getDefaultZone() {
        if (defaultZone == null) {
            try {
                defaultZone = p_2.t("America/New_York");
            } catch (ZoneRulesException e) {
                sb.d_2.a().b("AvailableZoneIds: " + TextUtils.join(", ", of.h_2.a()));
                throw e;
            }
        }
        return defaultZone;
    }
}
