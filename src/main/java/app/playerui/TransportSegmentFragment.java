/*
 * Shows one playback segment as a card with title and artist labels and wires touch handling for
 * it. The host listener is taken on attach from the parent fragment or the activity; onViewCreated
 * caches the views, routes touches on the content through a gesture detector and applies the
 * current visibility, and onDestroyView releases them. bindSegmentValues fills the labels, font
 * and card stroke from the segment values, then notifies the listener. Gesture callbacks forward
 * seeks to the listener and drive the content's pressed state and ripple hotspot.
 */
package app.playerui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.detail.SegmentPagerAdapter;
import app.nowplaying.player.BasePlayerSegmentFragment;
import app.util2.ViewUtils2;

import androidx.core.content.res.ResourcesCompat;

import com.einzelcode.woofmoo.R;
import com.google.android.material.card.MaterialCardView;

import androidx.appcompat.content.res.AppCompatResources;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjFilter;

import java.util.Iterator;
import java.util.Objects;

public final class TransportSegmentFragment extends BasePlayerSegmentFragment {

  public static final int MIN_SEGMENT_MODE;

  static {
    // MIN_SEGMENT_MODE is 0.
    MIN_SEGMENT_MODE = 0;
  }

  /**
   * onAttach takes the parent fragment when it implements this, else the activity, and
   * bindSegmentValues calls onItemSelected after every bind.
   */
  public interface ItemSelectedListener extends PlayerSegmentHost {
    void onItemSelected(@NonNull final TransportSegmentFragment target);
  }

  // =================================
  // View Holder Implementation
  // =================================

  @Nullable public MaterialCardView card;
  /**
   * These view fields are set in onViewCreated and set back to null in onDestroyView.
   */
  @Nullable public ConstraintLayout content;
  @Nullable public TextView title, artist;
  @Nullable public ImageView handleStart, handleEnd;

  // =================================
  // Fragment Implementation
  // =================================

  @Nullable public ItemSelectedListener listener;
  public float position;

  @Override
  @MainThread
  @CallSuper
  public void onAttach(@NonNull final Context context) {
    super.onAttach(context);
    // Looked up on attach and cleared again in onDetach, so callbacks only reach an attached host.
    listener =
        Stream.of(new Object[] {this.getParentFragment(), this.getActivity()}).select(ItemSelectedListener.class).findFirst().orElse(null);
  }

  @Override
  @MainThread
  public void onUserVisibilityChanged(final boolean immediate) {
    // Only marquee labels scroll
    final Stream views = Stream.of(new TextView[] {title, artist}).withoutNulls();
    // ObjFilter keeps only the marquee labels among the non-null title and artist.
    final Iterator iterator = new ObjFilter<>(views.iterator(), MarqueeTest.INSTANCE);
    while (iterator.hasNext()) {
      final TextView view = (TextView) iterator.next();
      // Marquee text runs only while the view is selected, so both flags follow the visibility.
      view.setHorizontallyScrolling(immediate);
      view.setSelected(immediate);
    }
  }

  @Nullable
  @Override
  @MainThread
  public View onCreateView(
      @NonNull final LayoutInflater layoutInflater,
      @Nullable final ViewGroup viewGroup,
      @Nullable final Bundle savedInstanceState) {
    // attachToRoot is false; the fragment framework adds the returned view to the container
    // itself.
    return layoutInflater.inflate(R.layout.fragment_transport_segment, viewGroup, false);
  }

  @MainThread
  @Override
  @SuppressLint("ClickableViewAccessibility")
  @CallSuper
  public void onDestroyView() {
    super.onDestroyView();
    // Listeners are removed before the references are dropped; card and content are used without
    // checks, so onViewCreated must have set them.
    card.setOnCreateContextMenuListener(null);
    card = null;
    content.setOnTouchListener(null);
    content = null;
    title = null;
    artist = null;
    handleEnd = null;
    handleStart = null;
  }

  @Override
  @MainThread
  @CallSuper
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  @MainThread
  @CallSuper
  @SuppressLint("ClickableViewAccessibility")
  public void onViewCreated(@NonNull final View rootView, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);

    // Cache view references
    card = (MaterialCardView) ViewCompat.requireViewById(rootView, R.id.card);
    content = (ConstraintLayout) ViewCompat.requireViewById(rootView, R.id.content);
    title = (TextView) ViewCompat.requireViewById(rootView, R.id.title);
    artist = (TextView) ViewCompat.requireViewById(rootView, R.id.artist);
    handleStart = (ImageView) ViewCompat.requireViewById(rootView, R.id.handle_start);
    handleEnd = (ImageView) ViewCompat.requireViewById(rootView, R.id.handle_end);

    // Initialize gesture recognition
    final GestureDetectorCompat touchHelper =
        new GestureDetectorCompat(requireContext(), new SegmentGestureListener());
    // Long presses are explicitly enabled so the detector reports them to SegmentGestureListener.
    touchHelper.setIsLongpressEnabled(true);
    content.setOnTouchListener(new TouchForwarder(touchHelper));

    // Set up the context menu, and apply the current visibility.
    card.setOnCreateContextMenuListener(this);
    onUserVisibilityChanged(this.getUserVisibleHint());
  }

  // =================================
  // Implementation
  // =================================

  @Override
  public boolean isTouchable(final View view) {
    // Only the card counts as touchable; any other view, content included, gives false.
    return view == card;
  }

  @Override
  public void bindSegmentValues(@NonNull final ContentValues segmentValues) {
    // Returns early when getView() is null or binding was cancelled, before any view is touched.
    if (null == this.getView() || cancellationSignal.isCanceled()) return;

    // The title label shows buildSubtitle(); getTitle() only decides the italic style below.
    title.setText(buildSubtitle());

    // Untitled segments outside of a set break use the italic font
    final boolean setBreak = Objects.equals(Boolean.TRUE, getSetBreak());
    // A null set-break flag counts as false. Example: a segment with an empty title that is not a
    // set break gets lato_black_italic, while a set break gets lato_black with or without a title.
    boolean italic =
        !setBreak && TextUtils.isEmpty(getTitle());
    // The font may load asynchronously; a null handler runs the callback on the main thread, and a
    // failed load leaves the current typeface.
    ResourcesCompat.getFont(
        title.getContext(),
        italic ? R.font.lato_black_italic : R.font.lato_black,
        new ResourcesCompat.FontCallback() {
          @Override
          public void onFontRetrieved(@NonNull final Typeface typeface) {
            // The font may arrive after onDestroyView has released the views, hence the null check.
            if (null != title) title.setTypeface(typeface);
          }

          @Override
          public void onFontRetrievalFailed(final int reason) {}
        },
        null);

    final String artistName = getArtist();
    // A null artist is passed through as null; otherwise leading and trailing whitespace is
    // trimmed.
    ViewUtils2.setTextOrHide(artist, null == artistName ? null : artistName.trim());
    // The listener hears of every bind, after both labels are set.
    if (this.listener != null) this.listener.onItemSelected(this);

    // Colorize the card if needed (set break)
    card.setStrokeColor(
        (setBreak ? AppCompatResources.getColorStateList(requireContext(), R.color.token_set_break) : null));
  }

  @Override
  public boolean onSeekGesture(
      @NonNull final MotionEvent event,
      final int timestampStart,
      final boolean timestampUpdate) {
    // With no listener the seek is refused and false is returned.
    final boolean result =
        this.listener != null
            && this.listener.onSegmentSeek(this, event, timestampStart, timestampUpdate);
    // The content shows pressed, with the ripple at the touch point, only when the listener
    // accepted the seek and timestampUpdate is set.
    if (result && timestampUpdate && this.content != null) {
      this.content.getBackground().setHotspot(event.getX(), event.getY());
      this.content.setPressed(true);
    }
    return result;
  }

  @Override
  public boolean onDoubleTapHold(final MotionEvent event) {
    // Only the release ends the hold; other actions return false and leave the pressed state
    // unchanged.
    if (event.getAction() != MotionEvent.ACTION_UP) return false;

    // Update the visual state as necessary
    if (this.content != null) this.content.setPressed(false);
    return true;
  }

  @Override
  public void onShowPressed(final MotionEvent event) {
    if (this.content != null) {
      // Moving the hotspot before pressing starts the ripple at the finger.
      this.content.getBackground().setHotspot(event.getX(), event.getY());
      this.content.setPressed(true);
    }
  }

  @Override
  public boolean onSingleTapAction(final MotionEvent ev) {
    // Update the visual state as necessary
    if (this.content != null) {
      this.content.getBackground().setHotspot(ev.getX(), ev.getY());
      this.content.setPressed(true);
      // Segment information opens only while the content view exists, yet the tap is reported as
      // handled either way.
      this.showSegmentInformation(SegmentPagerAdapter.Segment.LASTFM);
    }
    return true;
  }
}
