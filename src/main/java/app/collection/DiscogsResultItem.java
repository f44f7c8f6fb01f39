/*
 * Binds one Discogs release to a result card in a FlexibleAdapter list. bindViewHolder reads state
 * that DiscogsResultsAdapter owns: the sign-in flag, wanted IDs, collected releases and two sets
 * of expanded IDs. The payloads decide which of three parts run: a full bind fills text, counts
 * and buttons; an ExpansionType.PROPERTY_LAYOUT payload shows or hides the extra properties;
 * EXPANDED or COLLAPSED payloads animate the card between its layout constraints and a wide-image
 * variant. The ViewHolder captures the layout's constraints and scrim tint once at creation, so
 * later binds and unbindViewHolder can return to them.
 */
package app.collection;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

import app.collection2.ReleaseAdapter;
import app.detail.ArtworkBinder;
import discogs.DiscogsRequests.ModelParsers.Release;
import discogs.DiscogsRequests.ModelParsers.Release.ReleaseType;
import app.util.AppHelpers;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.ForegroundImageView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Objects;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class DiscogsResultItem extends ArtworkBinder {
    public final Release item;
    /**
     * Index of the loaded page this release came from, as set by
     * DiscogsResultsAdapter.setReleases, not the adapter position. It is handed to onLoadMore when
     * this item is the last one bound.
     */
    public final int position;

    public DiscogsResultItem(Release item, int position) {
        this.item = item;
        this.position = position;
    }

    /**
     * Two items are equal only when they hold equal releases from the same page index, so the same
     * release arriving in another page counts as a different item.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        else {
            DiscogsResultItem item = (DiscogsResultItem)obj;
            return position == item.position &&
                    Objects.equals(this.item, item.item);
        }
    }

    /**
     * Hashes on the release ID truncated to int, so IDs that differ only above the low 32 bits
     * collide.
     */
    @Override
    public int hashCode() {
        return (int)item.releaseId;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_discogs_result;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter, null);
    }

    @Override
    public boolean shouldNotifyChange(IFlexible other) {
        return false;
    }

    /**
     * Runs when the holder is recycled. It cancels the inherited cancelSignal and replaces it with
     * a fresh one, since a CancellationSignal stays cancelled once cancel() has run and could not
     * serve the next bind.
     */
    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder,
                  int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        cancelSignal.cancel();
        cancelSignal = new CancellationSignal();

        // Restore original background tint
        Stream views = Stream.of(new View[]{holder.scrim, holder.image});
        // Puts the tint cached in the ViewHolder constructor back on both the scrim and the image,
        // so a recycled holder starts again from the layout's own tint.
        while (views.iterator().hasNext()) {
            ((View) views.iterator().next()).setBackgroundTintList(holder.scrimTint);
        }

        Context context = holder.getContentView().getContext();
        // The Glide request on the image is cleared only while the activity is alive; for a
        // destroyed activity no request manager is fetched at all.
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).clear(holder.image);
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter _adapter, RecyclerView.ViewHolder viewHolder,
                  int position, List payloads) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // A full bind happens for an empty payload list or for Payload.CHANGE; refreshRelease's
        // null payload arrives here as an empty list. Other payloads run only the sections below
        // that name them.
        boolean isFullBind = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
        DiscogsResultsAdapter adapter = (DiscogsResultsAdapter)_adapter;
        Context context = holder.getContentView().getContext();
        if (isFullBind) {
            // The image is clickable only when a full-size cover exists, but its visibility
            // depends on the thumbnail URL, so an item can show a thumbnail that does not respond
            // to taps.
            holder.image.setClickable(item.coverImageUrl != null);
            Uri artworkUri = (item.thumbUrl == null) ? null : Uri.parse(item.thumbUrl.toString());
            holder.image.setVisibility((artworkUri == null) ? View.GONE : View.VISIBLE);
            ViewUtils2.setTextIfChanged(holder.title, item.title);
            bindTitle(holder.type, R.string.header_type,
                    (item.type == null) ? null : item.type.statusToken.decorateLabel(context, 0, 0));
            bindTitle(holder.releaseDate, R.string.header_release_date, (item.year == null) ? null : Integer.toString(item.year));
            bindTitle(holder.country, R.string.header_country, item.country);
            bindTitle(holder.catalogueNumber, R.string.header_catalogue_number, item.catalogNumber);
            bindList(holder.formats, R.string.header_formats, item.formats);
            bindList(holder.labels, R.string.header_labels, item.labels);
            bindList(holder.barcodes, R.string.header_barcodes, item.barcodes);
            // The collection and wantlist buttons are enabled only for RELEASE or MASTER results,
            // and only while the adapter reports a signed-in user.
            boolean isEnabled = (item.type == ReleaseType.RELEASE || item.type == ReleaseType.MASTER) &&
                    adapter.isSignedIn;
            holder.collectButton.setEnabled(isEnabled);
            holder.wantButton.setEnabled(isEnabled);

            TextView wantHeaderValue = holder.communityWant.findViewById(R.id.value);
            // Only RELEASE results can be marked wanted, and the shown count adds the user's own
            // want to the community figure. With inWantlist 41 and the ID in wantedReleaseIds,
            // buildCountText gets 42 and the flag true; missing community data counts as 0.
            boolean wantedFlag = item.type == ReleaseType.RELEASE && adapter.wantedReleaseIds.contains(item.releaseId);
            int wantCount = ((wantedFlag) ? 1 : 0) +
                    ((item.community == null) ? 0 : item.community.inWantlist);
            bindTitle(holder.communityWant, R.string.header_community_want,
                    ReleaseAdapter.buildCountText(context, wantCount, wantedFlag, wantHeaderValue.getLineHeight()));

            // The collection follows the same rule: the flag is true when the adapter's
            // collectedReleases map holds an entry for this ID, and it adds 1 to the community
            // inCollection count.
            TextView haveHeaderValue = holder.communityHave.findViewById(R.id.value);
            boolean collectedFlag = item.type == ReleaseType.RELEASE && adapter.collectedReleases.get(item.releaseId) != null;
            int haveCount = ((collectedFlag) ? 1 : 0) +
                    ((item.community == null) ? 0 : item.community.inCollection);
            bindTitle(holder.communityHave, R.string.header_community_have,
                    ReleaseAdapter.buildCountText(context, haveCount, collectedFlag, haveHeaderValue.getLineHeight()));

            // Button text and spoken description flip together, so the action offered is always
            // the opposite of the current wanted or collected state.
            holder.wantButton.setText((wantedFlag) ? R.string.action_unwant : R.string.action_want);
            holder.wantButton.setContentDescription(context.getText((wantedFlag)
                    ? R.string.description_discogs_remove_from_wantlist
                    : R.string.description_discogs_add_to_wantlist));

            holder.collectButton.setText((collectedFlag) ? R.string.action_uncollect : R.string.action_collect);
            holder.collectButton.setContentDescription(context.getText((collectedFlag)
                    ? R.string.description_discogs_remove_from_collection
                    : R.string.description_discogs_add_to_collection));
        }

        // Extra properties follow expandedPropertyLayoutIds. They are refreshed on a full bind or
        // an ExpansionType.PROPERTY_LAYOUT payload, without touching the card's expansion.
        if (isFullBind || AppHelpers.containsAny(payloads, DiscogsResultsAdapter.ExpansionType.PROPERTY_LAYOUT)) {
            boolean isExpanded = adapter.expandedPropertyLayoutIds.contains(item.releaseId);
            holder.expanderButton.setImageResource(isExpanded
                    ? R.drawable.ic_keyboard_arrow_up_black_24dp
                    : R.drawable.ic_keyboard_arrow_down_black_24dp);
            holder.propertiesExtra.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }

        // EXPANDED or COLLAPSED payloads mark a discrete toggle that animates; a full bind applies
        // the same expansion state without animation.
        boolean isDiscreteBind = AppHelpers.containsAny(payloads, Payload.EXPANDED, Payload.COLLAPSED);
        if (isFullBind || isDiscreteBind) {
            boolean isExpanded = adapter.expandedEntryIds.contains(item.releaseId);
            holder.title.setMaxLines((isExpanded) ? Integer.MAX_VALUE : 2);
            // The post-layout step is handed to the transition listener when animating, or run
            // directly at the end of this method otherwise.
            ViewStateUpdater postLayout = new ViewStateUpdater(this, isExpanded, holder, isDiscreteBind);
            if (isDiscreteBind) {
                Transition transition = TransitionInflater.from(context)
                        .inflateTransition((isExpanded)
                                ? R.transition.cover_art_expand
                                : R.transition.cover_art_collapse);
                transition.addListener(new ConditionalRunnableListener(
                        this,
                        context,
                        postLayout));
                // beginDelayedTransition must run before the new constraints are applied below,
                // because the transition records the current state as its start and animates the
                // changes made after it.
                TransitionManager.beginDelayedTransition(holder.card, transition);
            }

            ConstraintSet constraints;
            if (isExpanded) {
                // Expanded layout starts from the constraints defined in the layout
                constraints = new ConstraintSet();
                // Cloning copies the cached default, so the edits below never alter
                // holder.defaultConstraints, which the collapsed case applies as is.
                constraints.clone(holder.defaultConstraints);
                int releaseImageId = holder.image.getId();
                // ConstraintSet side constants appear as numbers here: 3 is TOP, 4 BOTTOM, 6 START
                // and 7 END, with 0 as the parent and 8 as View.GONE. A width of 0 plus a percent
                // width of 1.0 (the clamp of 1.0 stays 1.0) makes the image span the full content
                // width.
                constraints.constrainWidth(releaseImageId, 0);
                constraints.constrainPercentWidth(releaseImageId, Math.max(0.0F, Math.min(1.0F, 1.0F)));
                constraints.setVisibility(R.id.divider, 8);
                // The scrim's top is tied to the image's bottom, and the image's start to the
                // parent's start.
                constraints.connect(holder.scrim.getId(), 3, releaseImageId, 4);
                constraints.connect(releaseImageId, 6, 0, 6);
                Resources resources = holder.itemView.getResources();
                int titleViewId = holder.title.getId();
                // The title gets a normal top margin and zero bottom and end margins. It is placed
                // below the image and above the properties, and ends at guideline_end.
                constraints.setMargin(titleViewId, 3, resources.getDimensionPixelSize(R.dimen.margin_normal));
                constraints.setMargin(titleViewId, 4, 0);
                constraints.setMargin(titleViewId, 7, 0);
                constraints.connect(titleViewId, 4, holder.properties.getId(), 3);
                constraints.connect(titleViewId, 7, R.id.guideline_end, 7);
                constraints.connect(titleViewId, 3, releaseImageId, 4);
            } else {
                // Collapsing reapplies the constraints captured from the layout when the holder
                // was created.
                constraints = holder.defaultConstraints;
            }
            constraints.applyTo(holder.content);

            // Update layout synchronously, ignoring transition effects
            if (!isDiscreteBind) {
                // Without an animation there is no transition listener to run the post-layout
                // step, so it runs now.
                postLayout.run();
            }
        }
    }

    /**
     * Caches the views the item binds, plus the layout's original constraints and scrim tint, so
     * binds reuse them instead of searching the tree again.
     */
    public static final class ViewHolder extends FlexibleViewHolder {
        public final MaterialCardView card;
        public final ConstraintLayout content;
        public final ConstraintSet defaultConstraints;
        public final View scrim;
        public final ForegroundImageView image;
        public final LinearLayout properties;
        public final LinearLayout propertiesExtra;
        public final TextView title;
        public final ViewGroup type;
        public final ViewGroup releaseDate;
        public final ViewGroup countryAndCatalogueNumber;
        public final ViewGroup country;
        public final ViewGroup catalogueNumber;
        public final ViewGroup communityWantAndHave;
        public final ViewGroup communityWant;
        public final ViewGroup communityHave;
        public final ViewGroup formats;
        public final ViewGroup labels;
        public final ViewGroup barcodes;
        public final ColorStateList scrimTint;
        public final MaterialButton collectButton;
        public final MaterialButton wantButton;
        public final ImageButton expanderButton;

        public ViewHolder(View view, FlexibleAdapter adapter, ConditionalRunnableListener listener) {
            super(view, adapter, false);
            card = (MaterialCardView) ViewCompat.requireViewById(view, R.id.card);
            // A card takes long-clickable from checkable, not from its layout: the context menu needs it.
            card.setLongClickable(true);
            content = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.content);
            scrim = ViewCompat.requireViewById(view, R.id.scrim);
            image = (ForegroundImageView) ViewCompat.requireViewById(view, R.id.image);
            properties = (LinearLayout) ViewCompat.requireViewById(view, R.id.properties);
            propertiesExtra = (LinearLayout) ViewCompat.requireViewById(view, R.id.properties_extra);
            // The title and the type and release date cells go through ViewUtils.findDescendant;
            // the cells are found by a path of IDs, type_and_year and then first or second.
            title = (TextView) ViewUtils.findDescendant(view, R.id.title);
            type = (ViewGroup) ViewUtils.findDescendant(view, R.id.type_and_year,
                    R.id.first);
            releaseDate = (ViewGroup) ViewUtils.findDescendant(view, R.id.type_and_year,
                    R.id.second);
            countryAndCatalogueNumber = (ViewGroup) ViewCompat.requireViewById(view, R.id.country_and_catalogue_number);
            // Each pair container reuses the IDs first and second for its two cells, so the lookup
            // is scoped to that container to pick the right one.
            country = (ViewGroup) ViewCompat.requireViewById(countryAndCatalogueNumber, R.id.first);
            catalogueNumber = (ViewGroup) ViewCompat.requireViewById(countryAndCatalogueNumber, R.id.second);
            communityWantAndHave = (ViewGroup) ViewCompat.requireViewById(view, R.id.community_want_and_have);
            communityWant = (ViewGroup) ViewCompat.requireViewById(communityWantAndHave, R.id.first);
            communityHave = (ViewGroup) ViewCompat.requireViewById(communityWantAndHave, R.id.second);
            formats = (ViewGroup) ViewCompat.requireViewById(view, R.id.formats);
            labels = (ViewGroup) ViewCompat.requireViewById(view, R.id.labels);
            barcodes = (ViewGroup) ViewCompat.requireViewById(view, R.id.barcodes);
            collectButton = (MaterialButton) ViewCompat.requireViewById(view, R.id.collect);
            wantButton = (MaterialButton) ViewCompat.requireViewById(view, R.id.want);
            expanderButton = (ImageButton) ViewCompat.requireViewById(view, R.id.expander_inline);

            // The collect, want and expander buttons each get an ItemClickListener bound to this
            // holder; only collect also reacts to long clicks.
            Stream buttons = Stream.of(new View[]{collectButton, wantButton, expanderButton});
            while (buttons.iterator().hasNext()) {
                ((View) buttons.iterator().next()).setOnClickListener(new ItemClickListener(this));
            }
            collectButton.setOnLongClickListener(new ItemLongClickListener(this));

            // The image has its own listener; bindViewHolder makes it clickable only when a cover
            // image URL exists.
            image.setOnClickListener(new ExpandToggleClickListener(this));

            // Cache original scrim background tint
            scrimTint = scrim.getBackgroundTintList();

            // Capture the constraints defined in the layout
            defaultConstraints = new ConstraintSet();
            // Captured at creation, before any bind changes the layout, so a later collapse can
            // return to the layout's own constraints even after this holder was expanded for
            // another release.
            defaultConstraints.clone(content);
        }
    }
}
