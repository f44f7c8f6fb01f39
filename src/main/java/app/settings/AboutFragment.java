/*
 * Sets up the settings About screen. onCreate reads a shared preference to pick the starting
 * developer-mode level. onViewCreated finds the logo, body and subtitle views, builds the spring
 * animations stored in entries, and attaches listeners to the logo. It then fills and linkifies
 * the two text views and starts the logo animator. The view fields and entries hold values only
 * between onViewCreated and onDestroyView, which clears them so the fragment keeps no reference to
 * a destroyed view.
 */
package app.settings;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.util.AppHelpers;
import app.util2.ViewUtils;

import com.einzelcode.woofmoo.R;

import util.ArrayUtils;
import androidx.core.text.HtmlCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.DynamicAnimation;
import com.annimon.stream.operator.ObjMap;
import androidx.preference.PreferenceManager;
import com.annimon.stream.Stream;
import androidx.core.view.ViewCompat;
import com.annimon.stream.internal.Compat;

public final class AboutFragment extends Fragment {
  private static final int DEFAULT_MODE = 0;
  public ImageView logoView;
  public TextView bodyView;
  public SpringAnimation[] entries;
  /**
   * Starts at 0; onCreate sets it to 7 when the preference "_developer_mode_surfaced" is true.
   */
  public int developerModeLevel = DEFAULT_MODE;
  public int tapCount = DEFAULT_MODE;
  
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     Context context = requireContext();
     boolean showDevMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_developer_mode_surfaced", false);
     // 7 once developer mode has already been surfaced
     developerModeLevel = showDevMode?7:DEFAULT_MODE;
    }
  
  @NonNull
  @ Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
     return inflater.inflate(R.layout.fragment_settings_about, parent, false);
  }
  
  @Override
  public void onDestroyView() {
     super.onDestroyView();
     // The listener and outline provider are cleared before logoView is set to null, because after
     // that the field no longer reaches the view.
     logoView.setOnLongClickListener(null);
     logoView.setOutlineProvider(null);
     entries = null;
     logoView = null;
     bodyView = null;
    }
  
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
     logoView = (ImageView) ViewCompat.requireViewById(view, R.id.logo);
     bodyView = (TextView) ViewCompat.requireViewById(view, R.id.body);
     TextView subtitleView = (TextView) ViewCompat.requireViewById(view, R.id.subtitle);
     // SCALE_X and SCALE_Y are mapped through bubbleFactory, so the mapped iterator yields one
     // element for each of these two properties.
     Stream entryKinds = Stream.of(new DynamicAnimation.ViewProperty[] {DynamicAnimation.SCALE_X, DynamicAnimation.SCALE_Y});
     BubbleFactory bubbleFactory = new BubbleFactory(this);
     // map each kind to an entry and collect the results
     Iterator iterator = new ObjMap<>(entryKinds.iterator(), bubbleFactory);
     ArrayList list = new ArrayList<>();
     while (iterator.hasNext()) {
        list.add(iterator.next());
     }
     int size = list.size();
     // 2147483639 is Integer.MAX_VALUE minus 8, the usual cap on array length.
     if (size >= 2147483639L) {
        throw new IllegalArgumentException("Stream size exceeds max array size");
     }
     // The empty prototype is grown to exactly size, so toArray can fill it in place; with two
     // entries it becomes an Object[2]. In the fallback, Math.min(size, 0) is 0, so nothing is
     // copied from the empty prototype.
     Object[] prototype = new Object[0];
     try {
        prototype = Arrays.copyOf(prototype, size);
     } catch (NoSuchMethodError e) {
        // fallback where Arrays.copyOf is unavailable
        Object[] resized = (Object[]) Compat.newArrayCompat(prototype, size);
        System.arraycopy(prototype, 0, resized, 0, Math.min(size, 0));
        prototype = resized;
     }
     Object[] collected = list.toArray(prototype);
     // toArray returns Object[], so the elements are copied into a SpringAnimation[] of the same
     // length to give entries its declared type.
     SpringAnimation[] items = new SpringAnimation[size];
     System.arraycopy(collected, 0, items, 0, size);
     entries = items;
     logoView.setOutlineProvider(new ViewUtils.OvalOutlineProvider());
     logoView.setOnClickListener(new DeveloperModeClickListener(this));
     logoView.setOnLongClickListener(new DeveloperModeLongClickListener(this));
     // LinkMovementMethod lets links inside the text views respond to taps.
     MovementMethod movementMethod = LinkMovementMethod.getInstance();
     Stream textViews = Stream.of(new TextView[] {subtitleView, bodyView});
     while (textViews.iterator().hasNext()) {
        ((TextView) textViews.iterator().next()).setMovementMethod(movementMethod);
     }
     bodyView.setText(R.string.data_settings_about_body);
     // The subtitle format is filled with the version name and the internal version string. The 0
     // in DEFAULT_MODE is reused here as the HTML parsing flag.
     subtitleView.setText(HtmlCompat.fromHtml(getString(R.string.data_settings_subtitle, "2.16.1", getString(R.string.version_internal)), DEFAULT_MODE));
     Stream linkedViews = Stream.of(new TextView[] {bodyView, subtitleView});
     // This runs after both texts are set, so URLs in the final body text and in the
     // HTML-converted subtitle are turned into links.
     while (linkedViews.iterator().hasNext()) {
        TextView textView = (TextView) linkedViews.iterator().next();
        textView.setText(AppHelpers.linkifyUrlsWithOptions(textView.getText(), false, true, null));
     }
     // The animator is loaded from a resource, bound to the logo and started each time the view is
     // created.
     Animator logoAnimator = AnimatorInflater.loadAnimator(requireContext(), R.animator.about_logo);
     logoAnimator.setTarget(logoView);
     logoAnimator.start();
    }
}
