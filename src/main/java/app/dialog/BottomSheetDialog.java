/*
 * Dialog that puts its content in a bottom sheet inside a CoordinatorLayout inflated from
 * design_updatable_bottom_sheet_dialog. Every setContentView overload goes through
 * createContainer. That method places the content in the sheet, requires an
 * UpdatableBottomSheetBehavior on it, and ties the sheet's hidden state, the outside touch area
 * and accessibility dismissal to cancel(). DismissTouchListener reads and writes the cancelable,
 * canceledOnTouchOutside and cancelOnTouchChecked fields when the area outside the sheet is
 * clicked.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.einzelcode.woofmoo.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.UpdatableBottomSheetBehavior;

import androidx.appcompat.app.AppCompatDialog;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class BottomSheetDialog extends AppCompatDialog {

  public static final int INIT_MARKER;

  static {
    INIT_MARKER = 0;
  }

  /**
   * Set by createContainer, so it stays null until setContentView runs; onStart and setCancelable
   * check for that.
   */
  public UpdatableBottomSheetBehavior<FrameLayout> behavior;
  /**
   * Drives setHideable on the behavior and gates both outside-touch and accessibility dismissal.
   */
  public boolean cancelable = true;
  public boolean canceledOnTouchOutside = true;
  /**
   * Becomes true once canceledOnTouchOutside holds a decided value. That value comes either from
   * setCanceledOnTouchOutside or from the theme's windowCloseOnTouchOutside, read by
   * DismissTouchListener.
   */
  public boolean cancelOnTouchChecked;

  public BottomSheetDialog(Context context, int theme) {
    super(context, resolveTheme(context, theme));
    supportRequestWindowFeature(1);
  }

  /**
   * A theme of 0 selects the context theme's bottomSheetDialogTheme attribute, falling back to
   * Theme_Design_Light_BottomSheetDialog when that attribute does not resolve. Any non-zero theme
   * is used as given.
   */
  private static int resolveTheme(Context context, int theme) {
    if (theme == 0) {
        theme = R.style.Theme_Design_Light_BottomSheetDialog;
        TypedValue outValue = new TypedValue();
        // resolveRefs is true, so resourceId holds the style the attribute finally points to.
        if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {
            theme = outValue.resourceId;
        }
    }
    return theme;
  }

  /**
   * Cancels the dialog once the sheet reaches STATE_HIDDEN, for example after it is swiped away
   * while hideable. Slide offsets are ignored.
   */
  public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onSlide(View bottomSheet, float slideOffset) {}

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
      if (newState == BottomSheetBehavior.STATE_HIDDEN) {
        cancel();
      }
    }
  };

  /**
   * A supplied view takes precedence: layoutResId is inflated only when view is null. Each call
   * inflates a fresh container and replaces behavior, so the callback and the hideable state are
   * applied again to the new sheet.
   */
  public final View createContainer(int layoutResId, View view,
      ViewGroup.LayoutParams params) {
    final FrameLayout container = (FrameLayout) View.inflate(getContext(),
            R.layout.design_updatable_bottom_sheet_dialog, null);
    final ViewGroup coordinator = (CoordinatorLayout) ViewCompat.requireViewById(container, R.id.coordinator);
    if (layoutResId != 0 && view == null) {
        // Inflated with the coordinator as parent but not attached, so the resource's layout
        // attributes are read; the view is added to the sheet below.
        view = getLayoutInflater().inflate(layoutResId, coordinator, false);
    }
    final FrameLayout bottomSheet = (FrameLayout) coordinator.findViewById(R.id.design_bottom_sheet);
    final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    // The layout must give design_bottom_sheet an UpdatableBottomSheetBehavior; a plain
    // BottomSheetBehavior fails here.
    if (!(bottomSheetBehavior instanceof UpdatableBottomSheetBehavior)) {
      throw new ClassCastException("behavior must be an UpdatableBottomSheetBehavior instance");
    }
    UpdatableBottomSheetBehavior updatableBehavior = (UpdatableBottomSheetBehavior) bottomSheetBehavior;
    behavior = updatableBehavior;
    BottomSheetBehavior.BottomSheetCallback callback = this.bottomSheetCallback;
    updatableBehavior.setBottomSheetCallback(callback);
    // Hideable follows cancelable, so a non-cancelable sheet cannot be dragged into STATE_HIDDEN,
    // which would cancel the dialog through the callback.
    behavior.setHideable(cancelable);

    if (params == null) {
        bottomSheet.addView(view);
    } else {
        bottomSheet.addView(view, params);
    }

    // We treat the CoordinatorLayout as outside the dialog though it is technically inside.
    coordinator.findViewById(R.id.touch_outside).setOnClickListener(new DismissTouchListener(this));
    // Offer a dismiss action to accessibility services while the dialog is cancelable.
    ViewCompat.setAccessibilityDelegate(bottomSheet, new AccessibilityDelegateCompat() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // cancelable is read each time the node info is built, so later setCancelable calls show
        // up in what accessibility services see.
        if (cancelable) {
          info.addAction(1048576);
          info.setDismissable(true);
        } else {
          info.setDismissable(false);
        }
      }

      @Override
      public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The action is honored only while cancelable; otherwise it falls through to the default
        // handling.
        if (action == 1048576 && cancelable) {
          cancel();
          return true;
        }
        return super.performAccessibilityAction(host, action, args);
      }
    });
    // Consume all gestures on the sheet.
    bottomSheet.setOnTouchListener(ConsumeTouchListener.consumeTouch);
    // The returned container, not the content view, becomes the dialog's content.
    return container;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      final Window window = getWindow();
      if (window != null) {
        // Translucent status is cleared so that the window itself draws the status bar background
        // once the flag below is added.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Draw the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Expand the window to fullscreen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
  }

  @Override
  public void onStart() {
    super.onStart();
    // A sheet left hidden, for example by a swipe that cancelled the dialog, returns to collapsed
    // when the dialog starts again.
    if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
      behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    // Only a real change reaches the behavior, while the base Dialog is updated on every call.
    if (this.cancelable != cancelable) {
      this.cancelable = cancelable;
      if (behavior != null) {
        behavior.setHideable(cancelable);
      }
    }
  }

  @Override
  public void setCanceledOnTouchOutside(boolean cancel) {
    super.setCanceledOnTouchOutside(cancel);
    // Turning cancel-on-touch-outside on forces cancelable on, while turning it off leaves
    // cancelable as it was.
    if (cancel && !cancelable) {
      cancelable = true;
    }
    canceledOnTouchOutside = cancel;
    // Marks the value as decided, so DismissTouchListener does not replace it with the theme
    // attribute.
    cancelOnTouchChecked = true;
  }

  @Override
  public void setContentView(int layoutResId) {
    // Each overload hands its content to createContainer and installs the returned container in
    // place of the content.
    super.setContentView(createContainer(layoutResId, /* view= */ null, /* params= */ null));
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(createContainer(/* layoutResId= */ 0, view, /* params= */ null));
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(createContainer(/* layoutResId= */ 0, view, params));
  }
}
