/*
 * A list row for one show inside an archive section, where the header decides both the section and
 * the layout. Binding colors the show-id badge from the show's title or id and fills in the title
 * and DJ names. Using state held by EpisodeAdapter, it then adds status tokens, the time since the
 * last play for history rows, and a row height that depends on whether DJ names are shown. filter
 * matches a search query against the title and DJ names, and equals and hashCode combine the show
 * with its section.
 */
package app.archive;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import data.provider.ShowBookmarkColumns;
import app.archive.segments.ProviderBatchOps;
import app.util.AppHelpers;
import app.feed2.ScheduleLoader;
import app.util2.ColorUtils;
import app.util2.DurationFormat;
import app.util2.ViewUtils2;
import app.ui.headers.SubheaderItem;
import util.ArrayUtils;
import ui.statustoken.StatusToken;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

 public final
class ArchiveShowItem extends AbstractSectionableItem implements IFilterable {

    /**
     * Passed with every token set to StatusToken.updateTokensSorted; the two entries carry the
     * extreme int values.
     */
    public static final
    ArrayMap<StatusToken, Integer> TOKEN_COLOR_MAP = new ArrayMap<>(2);
    static {
        TOKEN_COLOR_MAP.put(StatusToken.NEW_TEXT, Integer.MIN_VALUE);
        TOKEN_COLOR_MAP.put(StatusToken.FAVORITE_ACCENT, Integer.MAX_VALUE);
    }


     public final ScheduleLoader.Show show;

    public ArchiveShowItem(@NonNull SubheaderItem header, @NonNull ScheduleLoader.Show show) {
        super(header);
        this.show = show;
    }

    

    @LayoutRes
    @Override
    public
    int getLayoutRes() {
        // Sections whose ordinal is 1 use the history layout; all others use the index layout.
        if (getSection().ordinal() != 1) {
            return R.layout.item_archive_show_index;
        }
        return R.layout.item_archive_show_history;
    }

    @Override
    public
    boolean filter( Serializable query) {
        // A null query matches nothing. Otherwise the query and each name are lowercased in the
        // default locale, a null title is skipped by ofNullable, and the first name accepted by a
        // ContainsFilter built from the lowered query returns true. Example: the query "Night"
        // becomes "night" and is tested against "late night mix" for the title "Late Night Mix".
        String q = (String) query;
        if (q != null) {
            q = q.toLowerCase();
            Stream names = Stream.concat(
                    Stream.ofNullable(show.title),
                    Stream.of(show.djNames));
            Iterator<String> lowerCasedNames =
                    new ObjMap<>(names.iterator(), (Function<String, String>) String::toLowerCase);
            ContainsFilter filter = new ContainsFilter(q);
            while (lowerCasedNames.hasNext()) {
                if (filter.test(lowerCasedNames.next())) {
                    return true;
                }
            }
        }
        return false;  
    }

    @Override
    public
    boolean shouldNotifyChange( IFlexible item) {
        
        return false; 
    }

    @Override
    public
    boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArchiveShowItem that = (ArchiveShowItem) o;
        // Both show and section count, so the same show under two headers gives two distinct
        // items.
        return Objects.equals(show, that.show)
                && Objects.equals(getSection(), that.getSection());
    }

    @Override
    public
    int hashCode() {
        return Objects.hash(show, getSection());
    }
    
    @Override
    public
    RecyclerView.ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
        assert(adapter instanceof EpisodeAdapter);
        return new ViewHolder(itemView, adapter);
    }

    @Override
    public
    void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        ViewHolder vh = (ViewHolder) holder;
        Context context = vh.getContentView().getContext();
        EpisodeAdapter archive = (EpisodeAdapter) adapter;

        // An empty or null title falls back to the show id as color key, so each show keeps the
        // same badge colors on every bind: a light shade for the badge tint and a primary shade
        // for its text.
        String colorKey = TextUtils.isEmpty(show.title) ? show.showId : show.title;
        @ColorInt int color;

        color = ColorUtils.colorForKey(colorKey, ColorUtils.Palette.LIGHT);
        vh.showIdView.setBackgroundTintList(ColorStateList.valueOf(color));
        vh.showIdView.setText(show.showId);

        color = ColorUtils.colorForKey(colorKey, ColorUtils.Palette.PRIMARY);
        vh.showIdView.setTextColor(color);

        vh.titleView.setText(TextUtils.isEmpty(show.title) ? context.getText(R.string.title_unknown) : show.title);
        // Whether this leaves djNamesView GONE decides the row height set at the end of the bind.
        ViewUtils2.setTextOrHide(vh.djNamesView, AppHelpers.formatListWithConjunctionVarargs(context, show.djNames));


        @Nullable EpisodeAdapter.PinnedItem pinnedItem = null;
        // Pinned playback data is looked up only for HISTORY rows; the first pinned item whose key
        // equals the show id wins, and any other section leaves it null.
        if (getSection() == EpisodeAdapter.Section.HISTORY) {
            for (EpisodeAdapter.PinnedItem item : archive.pinnedItems) {
                if (item.key.equals(show.showId)) {
                    pinnedItem = item;
                    break;
                }
            }
        }

        if (vh.tokensLayout != null) {
            final EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);
             final ContentValues values = archive.getPendingValues(show.showId);
            
            // Pending values from the adapter mark this show; they add the favorite accent except
            // in the FAVORITES section itself.
            if (values != null) {
                
                
                if (getSection() != EpisodeAdapter.Section.FAVORITES) {
                    tokens.add(StatusToken.FAVORITE_ACCENT);
                }

                // NEW_TEXT needs both bookmark flags to be Boolean.TRUE; comparing with
                // Objects.equals treats a missing column, which getAsBoolean reports as null, as
                // false.
                if (Objects.equals(Boolean.TRUE,
                        values.getAsBoolean(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName()))
                        &&  Objects.equals(Boolean.TRUE,
                        values.getAsBoolean(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName()))) {
                    tokens.add(StatusToken.NEW_TEXT);
                }
            }

            
            if (pinnedItem != null
                    && ProviderBatchOps.hasOnlyFirstId(pinnedItem.position, pinnedItem.count)) {
                tokens.add(StatusToken.STREAM);
            }

            // The token layout is hidden when no token was added, for example a non-history row
            // with no pending values.
            StatusToken.updateTokensSorted(vh.tokensLayout, tokens, TOKEN_COLOR_MAP);
            vh.tokensLayout.setVisibility(tokens.isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (vh.datePlayedView != null) {
            @Nullable CharSequence durationSinceLastPlay = null;

             Instant lastPlay;
            // Only a pinned item, and so only a HISTORY row, yields text; otherwise setTextOrHide
            // receives null. The elapsed time runs from the last play to the adapter's
            // playbackState, so a play two hours before that instant yields a two-hour duration in
            // the short style.
            if (pinnedItem != null) {
                lastPlay = pinnedItem.playbackState;
                vh.datePlayedView.setContentDescription(
                        DateUtils.getRelativeTimeSpanString(
                                lastPlay.toEpochMilli()));
                durationSinceLastPlay = ArrayUtils.formatDuration(64,
                        Duration.between(lastPlay, archive.playbackState), DurationFormat.DurationStyle.SHORT,
                        context);
            }

            ViewUtils2.setTextOrHide(vh.datePlayedView, durationSinceLastPlay);
        }

        // A one-line height is used when no DJ names are shown and a two-line height otherwise;
        // layout params are replaced only on a change, since setLayoutParams requests a new
        // layout.
        int heightResource = vh.djNamesView.getVisibility() == View.GONE
                ? R.dimen.list_one_line_with_avatar_height
                : R.dimen.list_two_line_height;
        int height = context.getResources().getDimensionPixelSize(heightResource);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) vh.itemView.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            vh.itemView.setLayoutParams(params);
        }
    }

    @NonNull
    public final
    EpisodeAdapter.Section getSection() {
        // The header's getItemViewType() value indexes Section.values(). An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return EpisodeAdapter.Section.values()[((SubheaderItem) header).getItemViewType()];
    }

    public static final
    class ViewHolder extends FlexibleViewHolder {
        public final TextView showIdView;
        public final TextView titleView;
        public final TextView djNamesView;
        public final LinearLayout tokensLayout;
        public final TextView datePlayedView;

        /**
         * requireViewById throws when an id is missing, so the layout must contain show_id, title
         * and dj_names.
         */
        public ViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter, false);
            showIdView = ViewCompat.requireViewById(itemView, R.id.show_id);
            titleView = ViewCompat.requireViewById(itemView, R.id.title);
            djNamesView = ViewCompat.requireViewById(itemView, R.id.dj_names);
            // These two use findViewById and may be null in some layouts; bindViewHolder() checks both before
            // use.
            tokensLayout = itemView.findViewById(R.id.layout_tokens);
            datePlayedView = itemView.findViewById(R.id.date_played);
        }
    }
}
