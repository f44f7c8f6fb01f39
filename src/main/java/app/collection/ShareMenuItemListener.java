/*
 * Handles context-menu choices for a search result row. If the fragment is user-visible, it finds
 * the DiscogsResultItem at the menu position and acts on its release. It can open the release page
 * in a custom tab, copy the web or cover URL, or share the release details as plain text. A
 * do-while(false) block lets each branch break out early, while handled records whether the click
 * was consumed.
 */
package app.collection;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import discogs.DiscogsRequests;
import app.util.AppHelpers;

import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.items.IFlexible;

import okhttp3.HttpUrl;

import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjZip;

import java.util.Iterator;
import java.util.Objects;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import util.ArrayUtils;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Collector;

public final class ShareMenuItemListener implements MenuItem.OnMenuItemClickListener {
  public final DiscogsSearchFragment fragment;

  public ShareMenuItemListener(@NonNull DiscogsSearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
    // When getUserVisibleHint is false nothing is done and the click is reported as not handled.
    if(!fragment.getUserVisibleHint()) return false;
    FlexibleRecyclerView.RecyclerContextMenuInfo contextInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo)menuItem.getMenuInfo();
    // Without menu info there is no row to act on, yet the click is still reported as handled.
    if(contextInfo == null) return true;
    boolean handled = true;
    do {
      IFlexible tag = fragment.adapter.getItem(contextInfo.position);
      // Any row whose adapter item is not a DiscogsResultItem reports the click as unhandled.
      if(!(tag instanceof DiscogsResultItem)) {
        handled = false;
        break;
      }
      int actionId = menuItem.getItemId();
      DiscogsRequests.ModelParsers.Release release = ((DiscogsResultItem)tag).item;
      if(actionId == R.id.discogs_result_open_web_page) {
        Uri uri = Uri.parse(release.uri.toString());
        AppHelpers.openCustomTab(fragment.requireContext(), uri);
        break;
      }
      if(actionId == R.id.discogs_result_copy_web_url) {
        fragment.copyUrlToClipboard(release.uri);
        break;
      }
      if(actionId == R.id.discogs_result_copy_cover_image_url) {
        // Prefers the full cover image and falls back to the thumbnail; get() throws when both are
        // null.
        HttpUrl url = Stream.of(new HttpUrl[]{release.coverImageUrl, release.thumbUrl}).withoutNulls().findFirst().get();
        fragment.copyUrlToClipboard(url);
        break;
      }
      // Any item id not matched above is left unhandled.
      if(actionId != R.id.discogs_result_share) {
        handled = false;
        break;
      }
      // The ten label ids line up by position with the ten values below, so both lists must change
      // together; for example, the third label, header_year, pairs with release.year.
      Stream labels = IntStream.of(
          R.string.header_title,
          R.string.header_type,
          R.string.header_year,
          R.string.header_catalogue_number,
          R.string.header_country,
          R.string.header_labels,
          R.string.header_formats,
          R.string.header_genres,
          R.string.header_web_url,
          R.string.header_cover_image_url
        ).boxed();
      // List fields are joined with commas, so labels A and B become "A, B", and an empty list
      // joins to an empty string.
      Stream values = Stream.of(new Object[]{
        release.title,
        release.type,
        release.year,
        release.catalogNumber,
        release.country,
        TextUtils.join(", ", release.labels),
        TextUtils.join(", ", release.formats),
        TextUtils.join(", ", release.genres),
        release.uri,
        release.coverImageUrl
      });
      // Pairs each label with its value as text and drops the lines left empty.
      ObjMap stringValues = new ObjMap<>(values.iterator(), ToStringMapper.INSTANCE);
      FieldLabelFormatter formatter = new FieldLabelFormatter(fragment);
      Iterator labelIterator = labels.iterator();
      Objects.requireNonNull(labelIterator);
      // ObjZip advances only while both sources have elements, so a shorter list silently
      // truncates the output. Each pair goes through FieldLabelFormatter, giving "Label: value" or
      // null.
      ObjZip lines = new ObjZip<>(labelIterator, stringValues, formatter);
      ObjFilter nonEmptyLines = new ObjFilter<>(lines, Predicate.Util.notNull());
      // The list collector is driven by hand: supplier first, one accumulator call per line, then
      // the finisher if present, and the lines are joined with newlines.
      Collector collector = (Collector)Collectors.toList();
      Object container = collector.supplier().get();
      while(nonEmptyLines.hasNext()) {
        collector.accumulator().accept(container, nonEmptyLines.next());
      }
      Function finisher = collector.finisher();
      String text = TextUtils.join("\n", (Iterable)(finisher != null ? finisher.apply(container) : container));
      // When every value was empty there is nothing to share, but the click still counts as
      // handled.
      if(TextUtils.isEmpty(text)) {
        break;
      }
      Intent send = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, text);
      PackageManager packageManager = fragment.requireContext().getPackageManager();
      // If no app handles a text/plain ACTION_SEND, no chooser is shown and the click still counts
      // as handled.
      if(send.resolveActivity(packageManager) == null) break;
      Intent chooser = Intent.createChooser(send, fragment.getText(R.string.title_share_via));
      // A SecurityException from starting the chooser is swallowed, so the click is still reported
      // as handled.
      try {
        if(chooser.resolveActivity(packageManager) != null) fragment.startActivity(chooser);
      } catch(SecurityException ignored) {
      }
    } while(false);
    return handled;
  }
}
