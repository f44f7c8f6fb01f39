/*
 * Binds one parsed comment into a row with a tinted avatar, author, linkified text and a time
 * label, and filters rows by a case-insensitive text query. bindViewHolder reads display settings
 * from the CommentsModel adapter it is given: highlightPattern decides which matches become
 * ClickableLink spans, and showPublishTime with timeZone decides between an elapsed duration and a
 * clock time. The built text and the clock time are cached on the item after the first bind, so
 * later binds reuse them. A click on a ClickableLink reaches the model's linkListener through a
 * weak reference.
 */
package app.comments;

import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import app.feed2.CommentsParser;

import app.util.AppHelpers;

import app.util2.ColorUtils;
import app.util2.DurationFormat;
import app.util2.ViewUtils2;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/** Item for a comment whose text turns matches of the adapter's highlight pattern into links. */
public final class CommentItem extends AbstractSectionableItem implements IFilterable
{
    /**
     * Identity of the item: equals and hashCode use only this comment.
     */
    @NonNull public final CommentsParser.Comment comment;
    /**
     * Clock-time label cached by bindViewHolder on first use while showPublishTime is off.
     */
    @Nullable public String formattedDate;
    /**
     * Spanned comment text built once; while it is non-null, later changes to highlightPattern are
     * not applied to this item.
     */
    @Nullable public CharSequence commentText;

    public CommentItem(@Nullable final SubheaderItem date,
                       @NonNull final CommentsParser.Comment comment)
    {
        super(null);
        this.comment = comment;
    }

    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (this == o) return true;
        if (o == null || CommentItem.class != o.getClass()) return false;
        CommentItem that = (CommentItem) o;
        return this.comment.equals(that.comment);
    }

    @Override
    public int hashCode() { return this.comment.hashCode(); }

    /**
     * Returning false tells FlexibleAdapter not to report a change when a list update replaces
     * this item with an equal one; partial refreshes go through payloads instead.
     */
    @Override
    public boolean shouldNotifyChange(@NonNull final IFlexible other) { return false; }

    @Override
    public RecyclerView.ViewHolder createViewHolder(@NonNull final View itemView,
                                     @NonNull final FlexibleAdapter adapter)
    {
        assert adapter instanceof CommentsModel;
        // bindViewHolder relies on this pairing, casting the holder back to CommentViewHolder and
        // the adapter to CommentsModel.
        return new CommentViewHolder(itemView, adapter);
    }

    @Override
    public boolean filter(@Nullable final Serializable filter)
    {
        final var query = (String) filter;
        // A null query excludes the item instead of matching everything.
        if (query == null) return false;
        // Example: query "Bob" and author "bobby" lower to "bob" and "bobby", so the item matches.
        final var match = query.toLowerCase();

        // Matches when the author or the content contains the query, ignoring case.
        final var fields = Stream.of(new String[]{this.comment.author, this.comment.content});
        final Function<String, String> lowerCase = String::toLowerCase;
        final var values = new ObjMap<>(fields.iterator(), lowerCase);
        while (values.hasNext()) {
            if (((String) values.next()).contains(match)) return true;
        }
        return false;
    }

    @Override
    public void bindViewHolder(@NonNull FlexibleAdapter adapter,
                  @NonNull RecyclerView.ViewHolder holder_,
                  final int position,
                  final @NonNull List payloads)
    {
        final var holder = (CommentViewHolder) holder_;
        final var model = (CommentsModel) adapter;
        final var ctx = holder.getContentView().getContext();
        // An empty payload list or Payload.CHANGE rebinds everything; the CHANGE_PUBLISH_TIME
        // payload alone rebinds only the date view.
        final var all = payloads.isEmpty() || payloads.contains(Payload.CHANGE);

        if (all) {
            // Both tints are keyed by author, so one author gets the same avatar colors in every
            // row.
            holder.avatarView.setBackgroundTintList(ColorStateList
                    .valueOf(ColorUtils.colorForKey(this.comment.author, ColorUtils.Palette.LIGHT)));
            holder.avatarView.setImageTintList(ColorStateList
                    .valueOf(ColorUtils.colorForKey(this.comment.author, ColorUtils.Palette.PRIMARY)));

            holder.authorView.setText(this.comment.author);

            if (this.commentText == null) {
                final var spanned = new SpannableString(this.comment.content);
                // LinkifyCompat adds its link spans first, and the highlight spans below are set
                // over the same text.
                LinkifyCompat.addLinks(spanned, 3);

                if (model.highlightPattern != null) {
                    // Each match gets one ClickableLink over the whole match, while group 1 is the
                    // value reported on click, so the pattern needs at least one capture group; a
                    // match "@ann" with group 1 "ann" makes "@ann" clickable and reports "ann".
                    var matcher = model.highlightPattern.matcher(spanned);

                    // The do-while after the first successful find visits every match in order;
                    // with no match, no span is added.
                    if (matcher.find()) do {
                        var spanTarget = matcher.group(1);
                        var start = matcher.start();
                        var end = matcher.end();

                        spanned.setSpan(new ClickableLink(model, spanTarget),
                                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } while (matcher.find());
                }

                this.commentText = AppHelpers.linkifyUrls(spanned);
            }

            holder.commentView.setText(this.commentText);

            final var spanned = new SpannedString(this.commentText);
            final var spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            // LinkMovementMethod is set only when the final text has ClickableSpans, which
            // includes the linkify spans, because it routes touches on the text to those spans;
            // with none it is cleared.
            holder.commentView.setMovementMethod(spans.length > 0
                    ? LinkMovementMethod.getInstance() : null);
        }

        if (all || payloads.contains(CommentsModel.CommentChange.CHANGE_PUBLISH_TIME)) {
            String dateStr = null;

            if (model.showPublishTime) {
                // Elapsed time runs from the post time to the model's timeZone instant, not to the
                // current clock; posted at 10:00 with timeZone at 12:30 gives a 2h30m duration
                // formatted in the SHORT style.
                final var diff = Duration.between(this.comment.postedAt, model.timeZone);

                // If diff.isNegative() holds, dateStr stays null and that null goes to setTextOrHide.
                if (!diff.isNegative()) {
                    var diffStr = new StringBuilder(64);
                    DurationFormat.appendDuration(diffStr, diff, DurationFormat.DurationStyle.SHORT, ctx);
                    dateStr = diffStr.toString();
                }
            } else {
                if (this.formattedDate == null) {
                    // Formatted once per item in the device's locale, showing only the time,
                    // abbreviated.
                    this.formattedDate = DateUtils.formatDateTime(ctx, this.comment.postedAt.toEpochMilli(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON
                                    | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL);
                }

                dateStr = this.formattedDate;
            }

            ViewUtils2.setTextOrHide(holder.dateView, dateStr);
        }
    }

    @LayoutRes
    @Override
    public int getLayoutRes() { return R.layout.item_comment; }

    public static final class CommentViewHolder extends FlexibleViewHolder
    {
        public final ImageView avatarView;
        public final TextView authorView, dateView, commentView;

        public CommentViewHolder(@NonNull final View itemView,
                                 @NonNull final FlexibleAdapter adapter)
        {
            super(itemView, adapter, false);
            // requireViewById throws if the item_comment layout lacks any of these ids, so a
            // layout mismatch fails when the holder is created.
            this.avatarView = ViewCompat.requireViewById(itemView, R.id.avatar);
            this.authorView = ViewCompat.requireViewById(itemView, R.id.author);
            this.dateView = ViewCompat.requireViewById(itemView, R.id.date);
            this.commentView = ViewCompat.requireViewById(itemView, R.id.comment);
        }
    }

    /** Clickable span that hands the matched text to the adapter's link listener. */
    public static final class ClickableLink extends ClickableSpan
    {
        @NonNull
        public final WeakReference<CommentsModel> modelRef;
        @NonNull public final String link;

        public ClickableLink(@NonNull final CommentsModel model, @NonNull final String str)
        {
            // The weak reference keeps the cached span text from holding the adapter alive; once
            // the model is collected, clicks do nothing.
            this.modelRef = new WeakReference<>(model);
            this.link = str;
        }

        @Override
        public void onClick(@NonNull final View widget)
        {
            final var model = this.modelRef.get();
            final var listener = model == null ? null : model.linkListener;
            if (listener != null) listener.onLinkClick(this.link);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds)
        {
            super.updateDrawState(ds);
            // Keeps the link styling from the base drawing but removes the underline.
            ds.setUnderlineText(false);
        }
    }
}
