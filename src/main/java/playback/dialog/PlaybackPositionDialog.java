/*
 * Shows a single-choice list of saved playback positions and reports the tapped entry's position
 * to a listener. The fragment arguments supply the entries under "ENTRIES", an optional total
 * length in milliseconds under "DURATION", and the title under "TITLE". onAttach finds the
 * listener by checking the parent fragment first and then the activity, and onDetach clears it.
 * onCreateDialog builds an EntryAdapter whose rows show each Entry's title, artist, progress
 * through the session and segment bounds. Entry is Parcelable so that arrays of entries can travel
 * inside the arguments Bundle.
 */
package playback.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.einzelcode.woofmoo.R;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Arrays;
import java.util.Objects;

import androidx.core.view.ViewCompat;

import app.util2.ColorUtils;
import app.util2.DurationFormat;
import app.util2.ProgressBarUtils;
import app.util2.ThreeTenParcelables;
import app.util2.ViewUtils2;

import com.annimon.stream.Stream;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * A dialog for selecting a playback position.
 */
public final class PlaybackPositionDialog extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Set in onAttach to whichever of the parent fragment or activity implements the interface, or
     * null if neither does; onDetach resets it to null.
     */
    public OnEntrySelectedListener listener;
    /**
     * Created in onCreateDialog and read by onClick to map a clicked row index back to its Entry.
     */
    public EntryAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // select keeps only instances of the interface, so a null parent fragment is skipped;
        // because the parent is listed first, a hosting fragment wins over the activity.
        listener = (OnEntrySelectedListener) Stream.of(new Object[]{getParentFragment(), getActivity()})
                .select(OnEntrySelectedListener.class)
                .findFirst()
                .orElse(null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // The arguments must hold an "ENTRIES" array, because its length is read when the adapter
        // is built.
        Parcelable[] entries = getArguments().getParcelableArray("ENTRIES");
        // "DURATION" is optional; when it is absent, the adapter gets a null duration and its rows
        // use 0 as the session maximum.
        Bundle arguments = getArguments();
        // A Bundle restored from a Parcel holds a Parcelable[], not an Entry[].
        adapter = new EntryAdapter(context,
                Arrays.copyOf(entries, entries.length, Entry[].class),
                arguments.containsKey("DURATION") ? Duration.ofMillis(arguments.getLong("DURATION")) : null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context,
                R.style.ThemeOverlayMaterialAlertDialog_Centered_ListView);
        builder.setTitle(getArguments().getCharSequence("TITLE"));
        // The checked index of -1 leaves no row preselected; each tap calls onClick with that
        // row's adapter index.
        builder.setSingleChoiceItems(adapter, -1, this);
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so that a click arriving after onDetach is dropped by the null check in onClick.
        listener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null) {
            return;
        }

        // which indexes this adapter, since the same adapter was passed to setSingleChoiceItems.
        Entry entry = adapter.getItem(which);
        listener.onEntrySelected(this, entry.position);
    }

    /**
     * Listener to be invoked when an entry is selected in a {@link PlaybackPositionDialog}.
     */
    public interface OnEntrySelectedListener {
        /**
         * Invoked when an entry is selected.
         *
         * @param dialog   The {@link PlaybackPositionDialog} containing the selected entry.
         * @param position The selected position.
         */
        void onEntrySelected(PlaybackPositionDialog dialog, Duration position);
    }

    /**
     * Renders one row per Entry. The resource id 0 passed to super is never used, because getView
     * inflates its own layout.
     */
    public static final class EntryAdapter extends ArrayAdapter<Entry> {

        /**
         * The total session length, used as the maximum of each row's session bar; null becomes 0
         * seconds.
         */
        public final Duration duration;

        public EntryAdapter(@NonNull Context context, @NonNull Entry[] entries,
                            @Nullable Duration duration) {
            super(context, 0, entries);
            this.duration = duration;
            Instant.now();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // convertView is reused when the list recycles a row, so every view below is reset for
            // this entry rather than assumed blank.
            Entry entry = getItem(position);
            Context context = getContext();
            View view = convertView != null
                    ? convertView
                    :
                    LayoutInflater.from(context)
                            .inflate(R.layout.item_dialog_playback_position, parent, false);

            ProgressBar sessionDetermineView = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar_session);
            ProgressBar segmentIndeterminateView = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar_segment);
            TextView titleView = (TextView) ViewCompat.requireViewById(view, R.id.title);
            TextView artistView = (TextView) ViewCompat.requireViewById(view, R.id.artist);
            TextView sessionPositionView = (TextView) ViewCompat.requireViewById(view, R.id.session_position);

            // A null title falls back to the "unknown" string, so both the title text and the tint
            // key below are never null.
            CharSequence title = entry.title;
            if (title == null) {
                title = context.getText(R.string.title_unknown);
            }
            titleView.setText(title);

            ViewUtils2.setTextOrHide(artistView, entry.artist);

            // Position and duration are passed in whole seconds; for example, position 90 s
            // against a duration of 600 s sets progress 90 of 600.
            ProgressBarUtils.updateProgress(sessionDetermineView,
                    entry.position.getSeconds(),
                    null,
                    duration == null ? 0L : duration.getSeconds(),
                    false);
            // The fraction is scaled to a percentage and truncated by the int cast, so a fraction
            // of 0.159 is announced as 15 percent.
            sessionDetermineView.setContentDescription(
                    context.getString(R.string.description_format_percent_session_complete,
                            (int)
                                    (ProgressBarUtils.getProgressFraction(sessionDetermineView) * 100f)));
            // The segment bar takes the segment start and end in the same slots used for position
            // and duration above, and a null bound becomes 0.
            ProgressBarUtils.updateProgress(segmentIndeterminateView,
                    entry.segmentStart == null ? 0L : entry.segmentStart.getSeconds(),
                    null,
                    entry.segmentEnd == null ? 0L : entry.segmentEnd.getSeconds(),
                    false);

            // The tint is keyed on the displayed title, so all untitled entries share the color of
            // the fallback string.
            sessionDetermineView.setProgressBackgroundTintList(
                    ColorStateList.valueOf(
                            ColorUtils.colorForKey(title, ColorUtils.Palette.PRIMARY)));

            sessionPositionView.setText(
                    DurationFormat.formatDuration(entry.position, DurationFormat.DurationStyle.NUMERIC, context));

            return view;
        }
    }

    /**
     * One selectable position: a media id and an offset, plus optional display text and segment
     * bounds that are set after construction.
     */
    public static final class Entry implements Parcelable {

        public static final Creator<Entry> CREATOR =
                new Creator<Entry>() {
                    @NonNull
                    @Override
                    public Entry createFromParcel(@NonNull Parcel parcel) {
                        return new Entry(parcel);
                    }

                    @NonNull
                    @Override
                    public Entry[] newArray(int i) {
                        return new Entry[i];
                    }
                };

        /**
         * Only mediaId and position are final and set by the public constructor; the other fields
         * stay null until assigned.
         */
        public final Instant mediaId;
        public final Duration position;
        public CharSequence title;
        public CharSequence artist;
        public CharSequence album;
        public Duration segmentStart;
        public Duration segmentEnd;

        public Entry(Instant mediaId, Duration position) {
            this.mediaId = mediaId;
            this.position = position;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Check for reference equality.
            if (this == obj) {
                return true;
            }

            // This compares exact classes rather than using instanceof.
            if (obj == null || obj.getClass() != Entry.class) {
                return false;
            }

            var that = (Entry) obj;
            // All seven fields are compared null-safely; hashCode hashes the same seven fields, so
            // a field added here must be added there too.
            return Objects.equals(this.mediaId, that.mediaId)
                    && Objects.equals(this.position, that.position)
                    && Objects.equals(this.title, that.title)
                    && Objects.equals(this.artist, that.artist)
                    && Objects.equals(this.album, that.album)
                    && Objects.equals(this.segmentStart, that.segmentStart)
                    && Objects.equals(this.segmentEnd, that.segmentEnd);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mediaId, position, title, artist, album, segmentStart, segmentEnd);
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int flags) {
            // The write order defines the parcel layout; the private Parcel constructor reads the
            // fields back in exactly this order.
            ThreeTenParcelables.writeInstant(parcel, mediaId);
            ThreeTenParcelables.writeBaseTime(parcel, position);
            TextUtils.writeToParcel(title, parcel, 0);
            TextUtils.writeToParcel(artist, parcel, 0);
            TextUtils.writeToParcel(album, parcel, 0);
            ThreeTenParcelables.writeBaseTime(parcel, segmentStart);
            ThreeTenParcelables.writeBaseTime(parcel, segmentEnd);
        }

        /**
         * Reads mirror writeToParcel field by field, and reordering either side would assign
         * values to the wrong fields.
         */
        private Entry(Parcel in) {
            this.mediaId = (Instant) ThreeTenParcelables.INSTANT_CREATOR.createFromParcel(in);
            this.position = (Duration) ThreeTenParcelables.BASE_TIME_CREATOR.createFromParcel(in);
            this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.artist = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.album = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.segmentStart = (Duration) ThreeTenParcelables.BASE_TIME_CREATOR.createFromParcel(in);
            this.segmentEnd = (Duration) ThreeTenParcelables.BASE_TIME_CREATOR.createFromParcel(in);
        }
    }
}
