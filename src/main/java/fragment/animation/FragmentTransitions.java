/*
 * Chooses the enter or exit animation for a fragment and wraps it in an EpisodeAdapter, and
 * separately compares two bundles by their media browse paging extras. loadTransitionAnimation
 * returns null when F has a layout transition. Otherwise it tries, in order, the Animation from
 * M4, the Animator from N4, the resource id read from m4, and last a stock open, fade or close
 * animation picked by the transition code in J. Before choosing, it reads that id and code, calls
 * A5(0), and clears the removing-view tag on the view found for fragment.x.
 */
package fragment.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import fragmentsupport.EpisodeAdapter;
import fragmentsupport.IntRange;

public final class FragmentTransitions {
    public static EpisodeAdapter loadTransitionAnimation(Context context, IntRange viewFinder, Fragment fragment, boolean enter) {
        Animator animator;
        Animation animation;
        Fragment.a moveAnim = fragment.J;
        // A null J counts as transition code 0, which later means no stock animation.
        int nextTransition = moveAnim == null ? 0 : moveAnim.e;
        // The id is read before A5(0) is called, so the value used below is the one in effect on
        // entry.
        int nextAnim = fragment.m4();
        fragment.A5(0);

        View view = viewFinder.findViewById(fragment.x);
        if (view != null && view.getTag(R.ViewIds.visible_removing_fragment_view_tag) != null) {
            view.setTag(R.ViewIds.visible_removing_fragment_view_tag, null);
        }

        // The search goes on only when F is null or has no layout transition; otherwise null is
        // returned.
        if (fragment.F == null || fragment.F.getLayoutTransition() == null) {
            Animation animation2 = fragment.M4();
            if (animation2 != null) {
                return new EpisodeAdapter(animation2);
            } else {
                Animator animator2 = fragment.N4();
                if (animator2 != null) {
                    return new EpisodeAdapter(animator2);
                } else {
                    if (nextAnim != 0) {
                        // The resource type name decides the first parser: an "anim" id goes to
                        // AnimationUtils, any other type goes straight to AnimatorInflater.
                        boolean isAnim = "anim".equals(context.getResources().getResourceTypeName(nextAnim));
                        boolean successfulInflate = false;
                        if (isAnim) {
                            try {
                                animation = AnimationUtils.loadAnimation(context, nextAnim);
                                if (animation != null) {
                                    return new EpisodeAdapter(animation);
                                }
                                // Reached only when loadAnimation returned null; this skips the
                                // Animator attempt and falls through to the transition code.
                                successfulInflate = true;
                            } catch (Resources.NotFoundException e) {
                                // A missing resource is rethrown, while other runtime failures
                                // leave successfulInflate false so the id is retried as an
                                // Animator.
                                throw e;
                            } catch (RuntimeException ignored) {
                            }
                        }
                        if (!successfulInflate) {
                            try {
                                animator = AnimatorInflater.loadAnimator(context, nextAnim);
                                if (animator != null) {
                                    return new EpisodeAdapter(animator);
                                }
                            } catch (RuntimeException e2) {
                                // An "anim" id that failed both parsers rethrows the Animator
                                // error; any other type gets one last try as an Animation, and a
                                // failure there propagates.
                                if (isAnim) {
                                    throw e2;
                                }
                                animation = AnimationUtils.loadAnimation(context, nextAnim);
                                if (animation != null) {
                                    return new EpisodeAdapter(animation);
                                }
                            }
                        }
                    }
                    // Reached when no id was set or its load gave null; code 0 then means no
                    // animation at all.
                    if (nextTransition == 0) {
                        return null;
                    } else {
                        int styleIndex;
                        // Example: code 4097 with enter true loads fragment_open_enter and with
                        // enter false fragment_open_exit; 4099 maps to the fade pair and 8194 to
                        // the close pair.
                        switch (nextTransition) {
                            case 4097:
                                styleIndex = enter ? R.anim.fragment_open_enter : R.anim.fragment_open_exit;
                                break;
                            case 4099:
                                styleIndex = enter ? R.anim.fragment_fade_enter : R.anim.fragment_fade_exit;
                                break;
                            case 8194:
                                styleIndex = enter ? R.anim.fragment_close_enter : R.anim.fragment_close_exit;
                                break;
                            default:
                                // Any other nonzero code gives -1 and so a null result below.
                                styleIndex = -1;
                                break;
                        }

                        if (styleIndex < 0) {
                            return null;
                        } else {
                            animation2 = android.view.animation.AnimationUtils.loadAnimation(context, styleIndex);
                            return new EpisodeAdapter(animation2);
                        }
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Equal when both arguments are the same reference, or when their PAGE and PAGE_SIZE ints
     * match, with -1 standing for an absent key. A null bundle equals one whose two keys both read
     * -1: null against an empty bundle is equal, and null against a bundle with PAGE 2 is not.
     */
    public static boolean areExtrasEqual(Bundle item1, Bundle item2) {
        if (item1 == item2) {
            return true;
        } else if (item1 == null) {
            return !(item2.getInt("android.media.browse.extra.PAGE", -1) != -1
                    || item2.getInt("android.media.browse.extra.PAGE_SIZE", -1) != -1);
        } else if (item2 == null) {
            return !(item1.getInt("android.media.browse.extra.PAGE", -1) != -1
                    || item1.getInt("android.media.browse.extra.PAGE_SIZE", -1) != -1);
        } else {
            return item1.getInt("android.media.browse.extra.PAGE", -1)
                    == item2.getInt("android.media.browse.extra.PAGE", -1)
                    && item1.getInt("android.media.browse.extra.PAGE_SIZE", -1)
                            == item2.getInt("android.media.browse.extra.PAGE_SIZE", -1);
        }
    }
}
