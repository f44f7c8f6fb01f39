/*
 * Feeds a list view with Discogs release summaries that are held in pages. getCount and getItem
 * turn a flat row position into a page and an offset within that page. getView inflates or reuses
 * a row, then fills its image, title and labelled detail rows. When the last loaded row is shown
 * and more releases remain, getView asks the host for the next page. The host is held weakly, and
 * releases must be set before the list asks for items.
 */
package app.collection2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.widget.ForegroundImageView;
import com.einzelcode.woofmoo.R;

import discogs.DiscogsRequests.ModelParsers;
import app.nowplaying.info.SegmentLastfmFragment;
import app.util.AppHelpers;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ViewUtils;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import androidx.core.view.ViewCompat;
import loaders.PagedListLoader;
import okhttp3.HttpUrl;
import ui.statustoken.StatusToken;
import com.annimon.stream.Stream;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class ReleaseAdapter extends BaseAdapter {
	/**
	 * The host supplies the fragment whose context is used for inflating rows and loading images,
	 * and it receives the load-more callback from getView.
	 */
	public interface ReleaseAdapterHost extends FlexibleAdapter.EndlessScrollListener {
		Fragment getFragment();
	}

	/**
	 * Formats counts with the locale's digit grouping; for example, 12345 shows as "12,345" in an
	 * English locale.
	 */
	public static final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	/**
	 * Held weakly so the adapter does not keep the host alive; once it is cleared, getView hands
	 * back the recycled view untouched.
	 */
	public final WeakReference<ReleaseAdapterHost> hostRef;
	/**
	 * Null means an empty list for getCount; getItem and getView need it non-null with a nonzero
	 * page size.
	 */
	public PagedListLoader.Pages<ModelParsers.ReleaseSummary> releases;

	public ReleaseAdapter(final ReleaseAdapterHost host) {
		super();
		this.hostRef = new WeakReference<>(host);
	}

	/**
	 * Returns the formatted count alone, or, when responseHasValue is set and the icon loads, the
	 * count followed by a check icon tinted with the success color.
	 */
	public static CharSequence buildCountText(final Context context, final int count, final boolean responseHasValue, final int lineHeight) {
		CharSequence result = integerFormat.format(count);
		if (responseHasValue) {
			final Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_ext_mdi_check_bold_black_24dp);
			if (drawable != null) {
				// Scales the icon to three quarters of the line height in integer math; for
				// example, a line height of 40 gives 240 / 8 = 30 px square.
				final int size = lineHeight * 6 / 8;
				drawable.setBounds(0, 0, size, size);
				drawable.mutate().setTintList(AppCompatResources.getColorStateList(context, R.color.success));

				// The first thin space separates the number from the icon.
				final Spannable sp = new SpannableStringBuilder(result).append("\u2006\u2006");
				result = sp;
				// the check mark image replaces the last of the appended spaces
				final int length = sp.length();
				// ALIGN_BOTTOM lines the icon up with the bottom of the text line rather than the
				// baseline.
				final Stream spans = Stream.of(new ImageSpan[]{new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)}).select(Object.class);
				while (spans.iterator().hasNext()) {
					sp.setSpan(spans.iterator().next(), length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return result;
	}

	/**
	 * Hides the row when value is null or empty, and otherwise shows it with its header and value;
	 * a headerRes of 0 leaves the header null.
	 */
	public final void bindHeaderRow(final ViewGroup innerGroup, @StringRes final int headerRes, final CharSequence value) {
		final CharSequence header = headerRes == 0 ? null : innerGroup.getContext().getText(headerRes);
		final boolean emptyValue = TextUtils.isEmpty(value);
		innerGroup.setVisibility(emptyValue ? View.GONE : View.VISIBLE);
		if (!emptyValue) {
			SegmentLastfmFragment.setTextRow(innerGroup, header, value, true);
		}
	}

	@Override
	public int getCount() {
		final PagedListLoader.Pages<ModelParsers.ReleaseSummary> localReleases = this.releases;
		// Counts only the rows already fetched, not the total; load-more in getView grows this
		// number.
		return localReleases == null ? 0 : localReleases.loadedCount();
	}

	@Override
	public Object getItem(final int position) {
		final PagedListLoader.Pages<ModelParsers.ReleaseSummary> localReleases = this.releases;
		final int pageSize = localReleases.pageSize;
		// A page size of 0 would make the division below meaningless, so it is rejected.
		if (pageSize == 0) {
			throw new IllegalStateException();
		}
		// page at the given index and offset within that page
		final int pageIndex = position / pageSize;
		// valueAt picks a stored page by its slot, so this mapping relies on the pages being held
		// in order from the first, with no gaps.
		final Pair<PagedListLoader.Pages.PageEntries<ModelParsers.ReleaseSummary>, Integer> pages = Pair.create(localReleases.pages.valueAt(pageIndex), position % pageSize);
		return pages.first.items.get(pages.second);
	}

	@Override
	public long getItemId(final int position) {
		final ModelParsers.ReleaseSummary release = (ModelParsers.ReleaseSummary)getItem(position);
		// hasStableIds returns true, which relies on each release id being unique among the rows.
		return release.id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ReleaseAdapterHost host = hostRef.get();
		if (host == null) {
			// Returns convertView as given, which can be null when no recycled view was passed.
			return convertView;
		}
		final boolean hasConvertView = convertView != null;
		// requireContext throws if the fragment is no longer attached.
		@SuppressWarnings("ConstantConditions") final Context context = host.getFragment().requireContext();
		if (!hasConvertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_discogs_version_release, parent, false);
		}
		final ConstraintLayout content = ViewCompat.requireViewById(convertView, R.id.content);
		// The cast requires the layout's image view to be a ForegroundImageView.
		final ImageView imageView = (ForegroundImageView) ViewCompat.requireViewById(convertView, R.id.image);
		final TextView labelView = ViewUtils.findDescendant(convertView, R.id.title);
		final ViewGroup typeAndYear1 = ViewUtils.findDescendant(convertView, R.id.type_and_year, R.id.first);
		final ViewGroup typeAndYear2 = ViewUtils.findDescendant(convertView, R.id.type_and_year, R.id.second);
		final ViewGroup countryAndCataloguerNumber1 = ViewUtils.findDescendant(convertView, R.id.country_and_catalogue_number, R.id.first);
		final ViewGroup countryAndCataloguerNumber2 = ViewUtils.findDescendant(convertView, R.id.country_and_catalogue_number, R.id.second);
		final ViewGroup communityWantAndCollected1 = ViewUtils.findDescendant(convertView, R.id.community_want_and_collected, R.id.first);
		final ViewGroup communityWantAndCollected2 = ViewUtils.findDescendant(convertView, R.id.community_want_and_collected, R.id.second);
		final ViewGroup formatAndLabel1 = ViewUtils.findDescendant(convertView, R.id.format_and_label, R.id.first);
		final ViewGroup formatAndLabel2 = ViewUtils.findDescendant(convertView, R.id.format_and_label, R.id.second);

		final ModelParsers.ReleaseSummary releaseSummary = (ModelParsers.ReleaseSummary)getItem(position);
		final HttpUrl thumbUrl = releaseSummary.thumbUrl;
		final Uri imageUri = thumbUrl == null ? null : Uri.parse(thumbUrl.toString());
		{
			// Sets the image's visibility through a ConstraintSet so the layout's constraints are
			// reapplied with the image gone or shown.
			final ConstraintSet cs = new ConstraintSet();
			cs.clone(content);
			cs.setVisibility(imageView.getId(), imageUri == null ? View.GONE : View.VISIBLE);
			cs.applyTo(content);
			content.setConstraintSet(null);
		}
		// The cast relies on Glide.with returning the ImageRequestManager type.
		final ImageRequestManager imageRequestManager = (ImageRequestManager) Glide.with(context);
		// Loads at low priority with an error drawable; a failed or missing thumbnail then shows a
		// placeholder frame.
		if (imageUri != null) {
			final RequestBuilder imageRequest = imageRequestManager.asDrawable();
			imageRequest.load(imageUri);
			((ImageRequestBuilder)imageRequest).useDefaults()
					.error(R.drawable.ic_ext_mdi_image_frame_filled_square_24dp)
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).priority(Priority.LOW)
					.into(imageView);
		}
		else if (!AppHelpers.isActivityDestroyed(context)) {
				// Cancels any earlier request on a recycled view, so a row with no thumbnail does
				// not keep showing the previous release's image.
				imageRequestManager.clear(imageView);
		}
		// Falls back to the "unknown title" text when the release has no title.
		labelView.setText(AppHelpers.coalesce(releaseSummary.title, context.getText(R.string.title_unknown)));

		bindHeaderRow(typeAndYear1, R.string.header_type, StatusToken.DISCOGS_TYPE_RELEASE.decorateLabel(context, 0, 0));
		final Integer year = releaseSummary.released;
		// A missing year hides the release-date row.
		bindHeaderRow(typeAndYear2, R.string.header_release_date, year == null ? null : Integer.toString(year));
		bindHeaderRow(countryAndCataloguerNumber1, R.string.header_country, releaseSummary.country);
		bindHeaderRow(countryAndCataloguerNumber2, R.string.header_catalogue_number, releaseSummary.catalogNumber);
		bindHeaderRow(formatAndLabel1, R.string.header_format, releaseSummary.format);
		bindHeaderRow(formatAndLabel2, R.string.header_label, releaseSummary.label);
		final ModelParsers.ReleaseStatus communityStatus = releaseSummary.communityStats;
		// The want and have counts each get a check mark when the user's own count for that list
		// is above 0. Both icons are sized from the line height of the first row's value view.
		final CharSequence communityInCollection = communityStatus == null ? null
				: buildCountText(context, communityStatus.inWantlist, releaseSummary.userStats != null && releaseSummary.userStats.inWantlist > 0, ((TextView)communityWantAndCollected1.findViewById(R.id.value)).getLineHeight());
		final CharSequence communityHave = communityStatus == null ? null
				: buildCountText(context, communityStatus.inCollection, releaseSummary.userStats != null && releaseSummary.userStats.inCollection > 0, ((TextView)communityWantAndCollected1.findViewById(R.id.value)).getLineHeight());
		bindHeaderRow(communityWantAndCollected1, R.string.header_community_want, communityInCollection);
		bindHeaderRow(communityWantAndCollected2, R.string.header_community_have, communityHave);

		// Rows that are not enabled are drawn at half opacity.
		content.setAlpha(isEnabled(position) ? 1f : 0.5f);

		// ask the host for the next page once the last loaded item is shown and more remain
		final PagedListLoader.Pages<ModelParsers.ReleaseSummary> localReleases = this.releases;
		if (localReleases != null) {
			final int pageSize = localReleases == null ? 0 : localReleases.pageSize;
			if (pageSize != 0) {
				final int count = getCount();
				// For example, with a page size of 20, 40 rows loaded and a total of 55, showing
				// position 39 gives count 40, so the host is asked for more. Once count equals the
				// total, no further pages are requested.
				if (count != localReleases.totalCount && position + 1 == count) {
					// This is the zero-based page holding the last loaded row; in the example
					// above it is 39 / 20 = 1.
					final int pageNumber = position / pageSize;
					host.onLoadMore(position, pageNumber);
				}
			}
		}
		return convertView;
	}
}
