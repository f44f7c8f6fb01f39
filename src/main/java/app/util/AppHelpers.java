/*
 * Gathers static Android helpers for RecyclerView scrollbar math, menu icon tinting, Bundle and
 * preference access, media session queue and chapter lookups, Custom Tabs launching, span-building
 * text joins, drawable and bitmap construction, image request helpers, and binary parsing of
 * Vorbis headers, WAV format chunks and transport stream packets. Most methods stand alone, but
 * several build on others. getSkipTargetIndices calls findActiveQueueIndex and
 * findChapterAtPosition. The menu tinting methods all end in tintMenuIcon, and the list joiners
 * append through appendObject. setCanvasZEnabled keeps its reflective lookups in static fields and
 * fills them on first use.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Trace;
import android.security.NetworkSecurityPolicy;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Property;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.getkeepsafe.taptargetview.TapTarget;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import androidx.constraintlayout.widget.ConstraintSet;

import androidx.core.content.ContextCompat;

import customtabs.ToolbarColorParams;


import com.google.android.exoplayer2.extractor.ExtractorInput;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.ThrowableFunction;
import com.annimon.stream.function.ToIntFunction;

import com.annimon.stream.iterator.LazyIterator;

import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjMapToInt;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import links.LinkSpan;

import com.bumptech.glide.load.DecodeFormat;
import load.OrientationReader;
import com.bumptech.glide.load.Key;
import load.TypeReader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.RequestManagerRetriever;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.ParsableByteArray;

import androidx.core.internal.view.SupportMenuItem;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.annimon.stream.internal.Params;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import androidx.recyclerview.widget.OrientationHelper;

import com.google.android.gms.cast.framework.CastContext;

import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.datatransport.runtime.retries.RetryStrategy;

import com.google.android.exoplayer2.audio.WavUtil;

import signature.IdSignature;
import signature.ObjectKey;
import signature.SignatureCache;

import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import androidx.appcompat.view.ContextThemeWrapper;

import org.threeten.bp.Duration;

import androidx.palette.graphics.Target;

import com.google.android.datatransport.runtime.retries.Retries;

import app.util2.CustomActionNameMatcher;
import app.util2.EmptyArrays;
import app.util2.MenuItemArrayFactory;
import app.util2.ReverseListMapper;
import app.util2.SetMembershipPredicate;
import ui.SpanWrapper;
import app.util2.TintBackgroundRequestListener;
import app.util2.ViewUtils;

import okhttp3.HttpUrl;

import wav.ChunkHeader;
import wav.WavFormat;

/**
 * Holds only static methods and static fields, so callers never need an instance; the first three
 * fields are the Canvas reflection cache used by setCanvasZEnabled.
 */
public final class AppHelpers {

    /**
     * Reflective handles to Canvas's non-public reorder and in-order barrier methods, filled by
     * setCanvasZEnabled below API 28; each stays null when its lookup fails.
     */
    public static Method reorderBarrierMethod;
    public static Method inorderBarrierMethod;
    /**
     * Set true after the first lookup attempt whether or not it succeeded, so a failed lookup is
     * not retried and later calls skip the null handles.
     */
    public static boolean barrierMethodsLoaded;
    public static Object sharedHelper;

    /**
     * Returns 0 when the layout manager has no children, state.getItemCount() is 0, or either view is null.
     * With smooth scrolling off, it returns the number of positions spanned, e.g. positions 3 and
     * 12 give 10. With it on, it returns the pixels from the first child's decorated start to the
     * last child's decorated end, capped at getTotalSpace().
     */
    public static int computeItemCountBetween(RecyclerView.State state, OrientationHelper orientation, View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        // Any missing piece leaves nothing to measure, and the offset and range methods below open
        // with the same check and the same early zero.
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstChild == null || lastChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            // Math.abs makes the argument order irrelevant, so a reversed layout where lastChild
            // holds the lower position gives the same inclusive count.
            return Math.abs(layoutManager.getPosition(firstChild) - layoutManager.getPosition(lastChild)) + 1;
        }
        // Pixel span of the laid-out children along the orientation, from firstChild's decorated
        // start to lastChild's decorated end, so decorations and margins are included.
        final int extraLayoutSpace = orientation.getDecoratedEnd(lastChild) - orientation.getDecoratedStart(firstChild);
        // Capping keeps the thumb extent within the visible area: children spanning 1500 px over a
        // 1200 px total space report 1200.
        final int laidOutArea = Math.min(orientation.getTotalSpace(), extraLayoutSpace);
        return laidOutArea;
    }

    /**
     * Without smooth scrolling, the result is the number of positions before the visible range.
     * With reverseLayout they are counted from the end: state.getItemCount() of 100 and a highest position of
     * 59 give 100 - 59 - 1 = 40.
     */
    public static int computeScrollOffsetBetween(RecyclerView.State state, OrientationHelper orientation, View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstChild == null || lastChild == null) {
            return 0;
        }
        // Min and max make the result independent of which view the caller passes as first and
        // which as last.
        final int minPosition = Math.min(layoutManager.getPosition(firstChild), layoutManager.getPosition(lastChild));
        final int maxPosition = Math.max(layoutManager.getPosition(firstChild), layoutManager.getPosition(lastChild));
        final int itemsBefore;
        if (reverseLayout) {
            // In reverse layout the items counted are those after the highest visible position;
            // Math.max keeps the result from going negative when a position reaches past the item
            // count.
            itemsBefore = Math.max(0, state.getItemCount() - maxPosition - 1);
        } else {
            // Math.max turns a negative position into 0, so the offset never goes below zero.
            itemsBefore = Math.max(0, minPosition);
        }
        if (!smoothScrollbarEnabled) {
            return itemsBefore;
        }
        // Math.abs here accepts lastChild lying before firstChild in pixels.
        final int laidOutAreaPx = Math.abs(orientation.getDecoratedEnd(lastChild) - orientation.getDecoratedStart(firstChild));
        final int laidOutRange = Math.abs(layoutManager.getPosition(firstChild) - layoutManager.getPosition(lastChild)) + 1;
        // Average pixel size per adapter position across the laid-out children: 300 px spread over
        // 3 positions gives 100.
        final float avgSizePerRow = (float) laidOutAreaPx / laidOutRange;
        // Items before times the average size, plus how far firstChild's decorated start sits
        // above the padded start: with itemsBefore 20, an average of 100, a padded start of 0 and
        // a decorated start of -40, the result is round(2000 + 40) = 2040.
        return Math.round(itemsBefore * avgSizePerRow + (orientation.getStartAfterPadding() - orientation.getDecoratedStart(firstChild)));
    }

    /**
     * In smooth mode the range is the average row size times state.getItemCount(). For example, 500 px over
     * 10 positions with state.getItemCount() of 100 gives 5000, and the cast truncates. Otherwise the range
     * is state.getItemCount() itself.
     */
    public static int computeScrollRangeBetween(RecyclerView.State state, OrientationHelper orientation, View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstChild == null || lastChild == null) {
            return 0;
        }
        final int scrollbarRange;
        if (!smoothScrollbarEnabled) {
            // Without smooth scrolling, range and offset are both counted in positions, matching
            // computeScrollOffsetBetween's non-smooth result.
            scrollbarRange = state.getItemCount();
        } else {
            final int laidOutAreaPx = orientation.getDecoratedEnd(lastChild) - orientation.getDecoratedStart(firstChild);
            final int laidOutRange = Math.abs(layoutManager.getPosition(firstChild) - layoutManager.getPosition(lastChild)) + 1;
            // This branch returns at once, so scrollbarRange is assigned only on the non-smooth
            // path.
            return (int) ((float) laidOutAreaPx / laidOutRange * state.getItemCount());
        }
        return scrollbarRange;
    }

    /**
     * Null passes through instead of throwing, as calling trim() directly on null would.
     */
    public static String trimOrNull(String input) {
        return input == null
                ? null
                : input.trim();
    }

    /**
     * Returns value, or defaultValue when value is null.
     */
    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static void beginTraceSection(String s) {
        // Trace sections exist from API 18; below it both trace helpers do nothing, so begin and
        // end calls stay balanced on every version.
        if (Util.SDK_INT >= 18) {
            Trace.beginSection(s);
        }
    }

    /**
     * Must follow a beginTraceSection on the same thread, since Trace.endSection closes the most
     * recently opened section.
     */
    public static void endTraceSection() {
        if (Util.SDK_INT >= 18) {
            Trace.endSection();
        }
    }

    /**
     * Writes four bytes at byteIdx to byteIdx + 3, most significant first: 0x01020304 becomes 01,
     * 02, 03, 04. Too little room throws ArrayIndexOutOfBoundsException after the earlier bytes
     * are already written.
     */
    public static void writeIntBigEndian(int val, int byteIdx, byte[] array) {
        array[byteIdx++] = (byte) ((val >> 24) & 0xff);
        array[byteIdx++] = (byte) ((val >> 16) & 0xff);
        array[byteIdx++] = (byte) ((val >> 8) & 0xff);
        array[byteIdx] = (byte) (val & 0xff);
    }

    /**
     * Reverses writeIntBigEndian, reading four bytes from byteIdx with the first as the most
     * significant.
     */
    public static int readIntBigEndian(int byteIdx, byte[] array) {
        byte b1 = array[byteIdx++];
        byte b2 = array[byteIdx++];
        byte b3 = array[byteIdx++];
        byte b4 = array[byteIdx];
        // Masking with 255 undoes Java's sign extension of bytes, so a byte 0xFF adds 255 rather
        // than -1; bytes FF 00 00 01 give 0xFF000001, a negative int.
        return (((b1 & 255) << 24) | ((b2 & 255) << 16) | ((b3 & 255) << 8) | (b4 & 255));
    }

    public static void setCurrentPlayTime(final Animator animator, final long playTime) {
        // Only ValueAnimator and AnimatorSet are handled; any other Animator subtype is left
        // unchanged.
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).setCurrentPlayTime(playTime);
        } else if (animator instanceof AnimatorSet) {
            // AnimatorSet.setCurrentPlayTime exists from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                ((AnimatorSet) animator).setCurrentPlayTime(playTime);
            } else {
                // Below API 26 each child gets the same playTime whatever its start delay or place
                // in the set, and nested sets are handled by recursion.
                for (Animator child : ((AnimatorSet) animator).getChildAnimations()) {
                    setCurrentPlayTime(child, playTime);
                }
            }
        }
    }

    /**
     * Returns null unless the availability check gives 0 for GOOGLE_PLAY_SERVICES_VERSION_CODE. Any
     * exception from getSharedInstance also yields null.
     */
    public static CastContext getRemoteContextIfAvailable(final Context context) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) != 0) {
            return null;
        }
        try {
            return CastContext.getSharedInstance(context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The menu resource id is inflated into a throwaway PopupMenu's menu only to learn which item
     * ids it declares; the icons tinted are those with matching ids in the given menu.
     */
    public static void tintPopupMenu(final ColorStateList color, final Context context, Menu menu, int id) {
        final Menu popupMenu = new PopupMenu(context, null).getMenu();
        new MenuInflater(context).inflate(id, popupMenu);
        // Chain of lazy iterators: index to popup item, to its id, to the item with that id in
        // menu; ids absent from menu give null, which the filter drops.
        final IntStream indices = IntStream.range(0, popupMenu.size());
        final IntFunction getItem = index -> popupMenu.getItem(index);
        final IntMapToObj popupItems = new IntMapToObj<>(indices.iterator(), getItem);
        final ToIntFunction<MenuItem> getItemId = MenuItem::getItemId;
        final ObjMapToInt itemIds = new ObjMapToInt<>(popupItems, getItemId);
        final IntFunction findItem = menu::findItem;
        final IntMapToObj menuItems = new IntMapToObj<>(itemIds, findItem);
        final Predicate nonNull = Predicate.Util.notNull();
        // Each surviving item is tinted through tintMenuIcon.
        Stream.of(new ObjFilter<>(menuItems, nonNull))
                .forEach(item -> tintMenuIcon(color, (MenuItem) item));
    }

    /**
     * Returns true when none of the ids are in menu, without touching the theme; returns false
     * only when the action bar theme or its colorForeground can't be resolved.
     */
    public static boolean tintMenuForActionBar(final Context context, final Menu menu, final int... itemIds) {
        final IntStream ids = IntStream.of(itemIds);
        final IntFunction findItem = menu::findItem;
        final IntMapToObj found = new IntMapToObj<>(ids.iterator(), findItem);
        final Predicate nonNull = Predicate.Util.notNull();
        // Ids missing from the menu are filtered out before the array is built, so items never
        // holds null.
        final MenuItem[] items = (MenuItem[]) Stream.of(new ObjFilter<>(found, nonNull))
                .toArray(MenuItemArrayFactory.INSTANCE);
        if (items.length != 0) {
            final TypedValue typedValue = new TypedValue();
            // actionBarTheme resolves to a style resource, which supplies the foreground colour
            // read below.
            if (!context.getTheme().resolveAttribute(R.attr.actionBarTheme, typedValue, true)) {
                return false;
            }

            int[] attrs = new int[1];
            attrs[0] = android.R.attr.colorForeground;
            // colorForeground is read from the action bar style rather than the context theme, so
            // the icons follow the bar's own colours.
            TypedArray ta = context.obtainStyledAttributes(typedValue.resourceId, attrs);
            ColorStateList color;
            try {
                color = ta.getColorStateList(0);
            } finally {
                // Recycling in finally releases the TypedArray even if the read throws.
                ta.recycle();
            }
            if (color == null) {
                return false;
            }
            for (MenuItem item : items) {
                tintMenuIcon(color, item);
            }
        }
        return true;
    }

    /**
     * Same id lookup as tintMenuForActionBar but with a caller-supplied colour; ids not in the
     * menu are skipped.
     */
    public static void tintMenuItems(final ColorStateList color, final Menu menu, final int... itemIds) {
        final IntStream ids = IntStream.of(itemIds);
        final IntFunction findItem = menu::findItem;
        final IntMapToObj found = new IntMapToObj<>(ids.iterator(), findItem);
        final Predicate nonNull = Predicate.Util.notNull();
        final Iterator iterator = new ObjFilter<>(found, nonNull);
        while (iterator.hasNext()) {
            tintMenuIcon(color, (MenuItem) iterator.next());
        }
    }

    /**
     * From API 26 the tint is set on the menu item; on older versions the icon drawable itself is
     * tinted.
     */
    public static void tintMenuIcon(ColorStateList color, MenuItem menuItem) {
        if (Build.VERSION.SDK_INT >= 26) {
            // SupportMenuItem is checked first so AppCompat items apply the tint through their own
            // setter.
            if (menuItem instanceof SupportMenuItem) {
                ((SupportMenuItem) menuItem).setIconTintList(color);
            } else if (Build.VERSION.SDK_INT >= 26) {
                menuItem.setIconTintList(color);
            }
        } else {
            final Drawable iconDrawable = menuItem.getIcon();
            // An item without an icon has nothing to tint.
            if (iconDrawable != null) {
                // mutate() gives this icon its own drawable state, so the tint does not carry over
                // to other drawables loaded from the same resource.
                Drawable tintedDrawable = iconDrawable.mutate();
                tintedDrawable.setTintList(color);
            }
        }
    }

    /**
     * densityDpi over 160 is the scale factor: at 480 dpi the scale is 3, so 90 px gives 30 dp.
     */
    public static float pxToDp(final Context context, final float pxValue) {
        final float densityScale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return pxValue / densityScale;
    }

    public static int dpToPx(final Context context, final int dpValue) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
        // The cast truncates rather than rounds: 10 dp at a density of 2.625 gives 26.25 and so 26
        // px.
        return (int) px;
    }

    /**
     * Both parts are compared exactly, so the scheme must be "content" and the authority "media"
     * in that case; a null uri gives false.
     */
    public static boolean isMediaStoreUri(final Uri uri) {
        return uri != null
                && "content".equals(uri.getScheme())
                && "media".equals(uri.getAuthority());
    }

    /**
     * TextUtils.isEmpty treats null and zero length alike, so cs2 comes back for either; cs2
     * itself is not checked.
     */
    public static <T extends CharSequence> T coalesce(final T cs1, final T cs2) {
        return TextUtils.isEmpty(cs1)
                ? cs2
                : cs1;
    }

    /**
     * A null fallback turns both null and empty input into null and returns any non-empty value
     * unchanged.
     */
    public static <T extends CharSequence> T emptyToNull(final T charSequence) {
        return coalesce(charSequence, null);
    }

    /**
     * bundle.get gives null for a missing key, which fails the instanceof test; a value stored
     * under another type, such as a Long, also gives null rather than being converted.
     */
    public static Integer getBundleInteger(final Bundle bundle, final String key) {
        final Object value = bundle.get(key);
        return value instanceof Integer
                ? (Integer) value
                : null;
    }

    /**
     * Same type check as getBundleInteger, returning fallback where that one returns null.
     */
    public static Integer getBundleIntegerOr(final Bundle bundle, final String key, final Integer fallback) {
        final Object value = bundle.get(key);
        return value instanceof Integer
                ? (Integer) value
                : fallback;
    }

    /**
     * A value stored as an Integer is not widened to Long; it gives null.
     */
    public static Long getBundleLong(final Bundle bundle, final String key) {
        final Object value = bundle.get(key);
        return value instanceof Long
                ? (Long) value
                : null;
    }

    /**
     * Same type check as getBundleLong, with fallback for a missing or non-Long value.
     */
    public static Long getBundleLongOr(final Bundle bundle, final String key, final Long fallback) {
        final Object value = bundle.get(key);
        return value instanceof Long
                ? (Long) value
                : fallback;
    }

    // Skips the element the parser currently sits on, including all of its children.
    public static void skipCurrentTag(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Precondition: the parser must sit on a START_TAG, or IllegalStateException is thrown.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements, starting with the current one; nested start tags raise it,
        // end tags lower it and text events leave it alone, so the loop stops with the parser on
        // the matching END_TAG.
        int depth = 1;
        while (depth != 0) {
            final int next = parser.next();
            if (next == XmlPullParser.START_TAG) {
                depth++;
            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Looks up a theme attribute by name in the app's own package and returns its raw data word,
     * or -1 when there is no theme or no such attribute.
     */
    public static int resolveThemeAttrData(final Context context, final String name) {
        final Resources.Theme theme = context.getTheme();
        if (theme == null) {
            return -1;
        }
        final TypedValue typedValue = new TypedValue();
        // getIdentifier returns 0 when no attr of that name exists in the package.
        final int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (id == 0) {
            return -1;
        }
        // The boolean result is ignored: when resolution fails, the fresh TypedValue's data of 0
        // is returned, and a resolved value of -1 cannot be told apart from the not-found result.
        theme.resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Returns the index of the queue item whose getQueueId() equals state.getActiveQueueItemId(), or -1. The scan starts at
     * startIndex, with negatives clamped to 0, and then wraps to the items before it. A close hint
     * finds the item without a full pass. An UNKNOWN_ID state always gives -1.
     */
    public static int findActiveQueueIndex(List<MediaSessionCompat.QueueItem> queue, PlaybackStateCompat state, int startIndex) {
        int foundIndex = -1;
        long id = state.getActiveQueueItemId();
        // With UNKNOWN_ID nothing is searched and -1 is returned.
        if (id != MediaSessionCompat.QueueItem.UNKNOWN_ID) {
            final int size = queue.size();
            startIndex = Math.max(startIndex, 0);
            // First pass runs from the hint to the end of the queue.
            for (int i = startIndex; i < size; i++) {
                if (queue.get(i).getQueueId() == id) {
                    foundIndex = i;
                    break;
                }
            }
            // The second pass covers only indices before the hint, so each item is checked at most
            // once: with size 5, hint 3 and the match at 1, indices 3, 4, 0 and 1 are checked.
            if (foundIndex == -1 && startIndex != 0) {
                // Math.min keeps a hint past the end of the list from reading beyond size.
                for (int j = 0, thresh = Math.min(size, startIndex); j < thresh; j++) {
                    if (queue.get(j).getQueueId() == id) {
                        foundIndex = j;
                        break;
                    }
                }
            }
        }
        return foundIndex;
    }

    /**
     * Returns the last chapter, from startIndex on, whose start offset is at or before position,
     * stopping at the first chapter that starts later; chapters without a start offset are
     * skipped. The early stop means start offsets are expected to rise with index.
     */
    public static int findChapterAtPosition(List<Bundle> chapters, Duration position, int startIndex) {
        int lastMatchIndex = -1;
        long ms = position.toMillis();
        final int n = chapters.size();
        for (int i = startIndex; i < n; i++) {
            Long startMillis = getBundleLong(chapters.get(i), MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
            if (startMillis == null) {
                continue;
            }
            // With starts of 0, 60000 and 120000 ms and a position of 90000 ms, a scan from 0
            // keeps 0, then 1, and breaks at 2, giving 1.
            if (startMillis > ms) {
                break;
            }
            lastMatchIndex = i;
        }

        // fallback
        if (lastMatchIndex == -1 && startIndex != 0) {
            // When nothing matched from the hint, the chapters before it are scanned from 0: in
            // the example above with a hint of 2, chapter 2 starts after the position, so this
            // pass checks 0 and 1 and returns 1.
            for (int j = 0, thresh = Math.min(startIndex, n); j < thresh; j++) {
                Long startMillis = getBundleLong(chapters.get(j), MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
                if (startMillis == null) {
                    continue;
                }
                if (startMillis > ms) {
                    break;
                }
                lastMatchIndex = j;
            }
        }
        return lastMatchIndex;
    }

    /**
     * Returns a pair of the current chapter index and the target chapter index for a chapter skip,
     * or null when the session can't seek, has no active queue item, or that item carries no
     * chapters. A positive chapterSkip searches forward, zero or negative searches backward, and a
     * null second value means no target in that direction.
     */
    public static Pair<Integer, Integer> getSkipTargetIndices(final MediaControllerCompat controller,
                                                              final int chapterSkip,
                                                              final int chapterIndexFallback) {
        final int numToSkip = Math.abs(chapterSkip);
        final PlaybackStateCompat state = controller.getPlaybackState();

        // A null state counts as having no actions, so it returns here before state.getActiveQueueItemId() is read.
        if (((state == null ? 0L : state.getActions()) & PlaybackStateCompat.ACTION_SEEK_TO) == 0L)
            return null;

        // No active queue item.
        if (state.getActiveQueueItemId() == -1)
            return null;

        // The playback state is read again for the queue lookup, while position below still comes
        // from the first read.
        final List<MediaSessionCompat.QueueItem> queue = controller.getQueue();
        final PlaybackStateCompat currentState = controller.getPlaybackState();
        MediaSessionCompat.QueueItem item;
        if (queue == null || currentState == null) {
            item = null;
        } else {
            // Searching from 0 covers the whole queue in the first pass.
            int index = findActiveQueueIndex(queue, currentState, 0);
            if (index == -1)
                item = null;
            else item = queue.get(index);
        }
        if (item == null)
            return null;

        // If the current item should have chapters but doesn't, skip it.
        final List<Bundle> chapters = item.getDescription().getExtras() == null
                ? null
                : item.getDescription().getExtras().getParcelableArrayList(MediaSessionCallback.SEGMENTS);
        // Chapters are Bundles in the item description's extras under SEGMENTS; without any there
        // is nothing to skip between.
        if (chapters == null || chapters.isEmpty())
            return null;

        final long position = state.getPosition();
        // chapterIndexFallback is the scan hint for findChapterAtPosition, so passing the last
        // known chapter index finds it without rescanning from the start.
        int currentIndex = findChapterAtPosition(chapters, Duration.ofMillis(position), chapterIndexFallback);
        if (currentIndex == -1)
            return null;

        final int n = chapters.size();
        // Forward: the first later chapter with a start offset is the target; if none has one, the
        // result is (currentIndex, null).
        if (chapterSkip > 0) { // skip forward
            for (int i = currentIndex + 1; i < n; i++) {
                Bundle b = chapters.get(i);
                if (b.get(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) != null) {
                    return Pair.create(currentIndex, i);
                }
            }
        } else {
            // Backward from the first chapter: at position 0 there is no earlier target, so the
            // second value is null; at any later position the target is the current chapter
            // itself.
            if (currentIndex == 0)
                return position == 0
                        ? Pair.create(currentIndex, null)
                        : Pair.create(currentIndex, currentIndex);

            // From a later chapter the target is the nearest earlier chapter with a start offset:
            // at chapter 3, with chapter 2 lacking an offset, the result is (3, 1).
            for (int i = currentIndex - 1; i >= 0; i--) {
                Bundle b = chapters.get(i);
                if (b.get(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) != null) {
                    return Pair.create(currentIndex, i);
                }
            }
        }
        // Reached when no chapter in the search direction has a start offset.
        return Pair.create(currentIndex, null);
    }

    /**
     * STATE_BUFFERING counts as playing only when the flags contain PLAY_WHEN_READY; playing is
     * always true and the four other listed states always false.
     */
    public static boolean isPlayingState(final int playbackStateCode, final EnumSet<PlaybackStates.Flag> playbackFlags) {
        switch (playbackStateCode) {
            case PlaybackStateCompat.STATE_PLAYING:
                return true;
            case PlaybackStateCompat.STATE_BUFFERING:
                return playbackFlags.contains(PlaybackStates.Flag.PLAY_WHEN_READY);
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_ERROR:
                return false;
            // Any other code, such as STATE_CONNECTING or STATE_FAST_FORWARDING, throws
            // IllegalStateException, so callers may pass only the six codes listed.
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Player flags come from the state's extras under EXTRA_PLAYER_FLAGS; missing extras or flags
     * become an empty set, so a buffering state then counts as not playing.
     */
    public static boolean isPlaybackStateActive(PlaybackStateCompat state) {
        final int code = state.getState();
        final EnumSet<PlaybackStates.Flag> flags = state.getExtras() == null
                ? null
                : (EnumSet<PlaybackStates.Flag>) state.getExtras().getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS);
        return isPlayingState(code, flags == null
                ? EnumSet.noneOf(PlaybackStates.Flag.class)
                : flags);
    }

    /**
     * A null list is replaced by a new one, so callers must keep the returned list; duplicates are
     * judged by equals.
     */
    public static <T> ArrayList<T> addIfAbsent(final ArrayList<T> list, final T item) {
        final ArrayList<T> returnList = list != null ? list : new ArrayList<>();
        if (!returnList.contains(item)) {
            returnList.add(item);
        }
        return returnList;
    }

    /**
     * ArrayList.remove(Object) drops only the first equal element, and an emptied list comes back
     * as null. Because item is typed T, an Integer item is removed by value, not by index.
     */
    public static <T> ArrayList<T> removeAndNullIfEmpty(final ArrayList<T> list, final T item) {
        if (list != null) {
            list.remove(item);
            return list.isEmpty()
                    ? null
                    : list;
        }
        return list;
    }

    /**
     * Depth-first: each fragment is tested before its children, and the first match in iteration
     * order wins.
     */
    public static <T extends Fragment> T findFragmentOfType(final Iterable<Fragment> iterable, final Class<T> type, final boolean recursive) {
        for (final Fragment fragment : iterable) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            // getHost() is null for a fragment that isn't attached, and getChildFragmentManager
            // throws on such a fragment, so its children are not searched.
            if (recursive && fragment.getHost() != null) {
                final List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
                final T found = findFragmentOfType(fragments, type, true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SafeVarargs
    public static <T> boolean containsAny(final Collection<T> collection, final T... objects) {
        // An empty objects array gives false.
        for (T o : objects) {
            if (collection.contains(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a null TypeConverter the path's points feed the PointF property directly, so the target
     * moves along path over the animator's duration.
     */
    public static <T> ObjectAnimator createPathAnimator(final T target, final Property<T, PointF> property, final Path path) {
        return ObjectAnimator.ofObject(target, property, null, path);
    }

    /**
     * toLowerCase uses the default locale, and a null in either argument throws
     * NullPointerException.
     */
    public static boolean containsIgnoreCase(final String str, final String searchStr) {
       return str.toLowerCase().contains(searchStr.toLowerCase());
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. A chain without one, such as the
     * application context, gives false.
     */
    public static boolean isActivityDestroyed(Context context) {
        if (context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        // Each call unwraps one ContextWrapper level, such as a ContextThemeWrapper, until an
        // Activity or a context that isn't a wrapper is reached.
        if (context instanceof ContextWrapper) {
            return isActivityDestroyed(((ContextWrapper) context).getBaseContext());
        }
        return false;
    }

    public static boolean isCleartextAllowed(String host) {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk < 23) {
            // NetworkSecurityPolicy is unavailable; allow cleartext traffic.
            return true;
        }
        NetworkSecurityPolicy networkSecurityPolicy = NetworkSecurityPolicy.getInstance();
        // The per-host check exists from API 24; on API 23 only the app-wide cleartext setting is
        // consulted.
        return sdk >= 24 ? networkSecurityPolicy.isCleartextTrafficPermitted(host) : networkSecurityPolicy.isCleartextTrafficPermitted();
    }

    public static CharSequence getAppLabel(Context context) {
        final ApplicationInfo info = context.getApplicationInfo();
        // A label resource is read through getText so the current configuration's text is used;
        // without one, PackageManager supplies the label.
        return info.labelRes != 0
                ? context.getText(info.labelRes)
                : context.getPackageManager().getApplicationLabel(info);
    }

    public static boolean isScreenInteractive(Context context) {
        // A null context or a missing PowerManager leaves isInteractive null.
        PowerManager pm = context == null ? null : ContextCompat.getSystemService(context, PowerManager.class);
        final Boolean isInteractive = pm != null ? Boolean.valueOf(pm.isInteractive()) : null;
        // Only a definite false reports non-interactive, so an unknown state counts as
        // interactive.
        return !Objects.equals(Boolean.FALSE, isInteractive);
    }

    public static <T, R> Function<T, R> ofThrowingFunction(final ThrowableFunction<? super T, ? extends R, Throwable> func) {
        // Function.Util.safe catches any Throwable from func and returns the given fallback, here
        // null, so failures show up as null results.
        return Function.Util.<T, R>safe(func, null);
    }

    public static int getOrientationFromStream(final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        return ImageHeaderParserUtils.getOrientation(parsers, is, byteArrayPool);
    }

    /**
     * Parsers are tried in list order and the first orientation other than -1 wins, so order sets
     * priority; an empty list gives -1.
     */
    public static int getOrientationFromParsers(final List<ImageHeaderParser> parsers, final OrientationReader streamReader) throws IOException {
        final int size = parsers.size();
        for (int i = 0; i < size; ++i) {
            final int orientation = streamReader.getOrientation(parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getImageType(final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        return ImageHeaderParserUtils.getType(parsers, is, byteArrayPool);
    }

    /**
     * Same first-hit rule as getOrientationFromParsers, with UNKNOWN as both the skip marker and
     * the result for an empty list.
     */
    public static ImageHeaderParser.ImageType getImageTypeFromParsers(final List<ImageHeaderParser> parsers, final TypeReader typeReader) throws IOException {
        final int size = parsers.size();
        for (int i = 0; i < size; ++i) {
            final ImageHeaderParser.ImageType type = typeReader.getType(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Trims every character up to and including the space, so tabs and newlines go too: "  ab\n"
     * becomes "ab". The input itself is returned when nothing is trimmed, and null gives null.
     */
    public static CharSequence trimWhitespace(CharSequence cs) {
        if (cs == null) {
            return null;
        }
        int start = 0;
        int end = cs.length();
        for (; start < end; start++) {
            char c = cs.charAt(start);
            if (c > ' ') {
                break;
            }
        }
        // end only moves down to start, so all-blank input ends with start equal to end and an
        // empty subsequence.
        for (; end > start; end--) {
            char c = cs.charAt(end - 1);
            if (c > ' ') {
                break;
            }
        }
        return (start > 0 || end < cs.length())
                ? cs.subSequence(start, end)
                : cs;
    }

    public static boolean isOnMainThread() {
        // Looper.isCurrentThread exists from API 23; older versions compare the current thread
        // with the main looper's thread.
        return Build.VERSION.SDK_INT >= 23
                ? Looper.getMainLooper().isCurrentThread()
                : Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Lines beginning with '#' and empty lines are dropped; lines of only spaces are kept, nothing
     * is trimmed, and the reader uses the platform default charset.
     */
    public static List<String> readLinesSkippingComments(InputStream ins) throws IOException {
        final List<String> result = new ArrayList<String>();
        // Closing the reader also closes ins, so the stream is used up and closed when this
        // returns.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ins))) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                if (!currentLine.startsWith("#") && !TextUtils.isEmpty(currentLine)) {
                    result.add(currentLine);
                }
            }
        }
        return result;
    }

    public static ComponentName openCustomTab(Context context, Uri uri) {
        // Uses the host-derived or theme toolbar colour and falls back to a plain view intent when
        // nothing handles the tab intent.
        return openCustomTabWithOptions(context, uri, true, null);
    }

    /**
     * Builds a Custom Tabs view intent from the extra keys, tints the toolbar and starts it when
     * some activity resolves. Otherwise launchViewIntent runs when showFallback is set. The result
     * is the resolved component, the fallback's result, or null.
     */
    public static ComponentName openCustomTabWithOptions(Context context, Uri uri, boolean showFallback, final Integer toolbarColorOverride) {
        final Integer toolbarColor;
        if (toolbarColorOverride == null) {
            // HttpUrl.parse gives null for a string that is not an http or https URL, leaving host
            // null and so no host match.
            final HttpUrl parsedUrl = HttpUrl.parse(uri.toString());
            final String host = parsedUrl == null ? null : parsedUrl.host();
            final int baseColorId;
            // Hosts are compared whole, ignoring case, so a subdomain of a listed host gets no
            // host colour.
            if ("developer.example".equalsIgnoreCase(host)) {
                baseColorId = R.color.dxl_theme;
            } else if ("wfmu.org".equalsIgnoreCase(host)) {
                baseColorId = R.color.wfmu_white;
            } else if ("discogs.com".equalsIgnoreCase(host)) {
                baseColorId = R.color.discogs_black;
            } else if ("last.fm".equalsIgnoreCase(host)) {
                baseColorId = R.color.lastfm_black;
            } else if ("spotify.com".equalsIgnoreCase(host)) {
                baseColorId = R.color.spotify_black;
            } else {
                baseColorId = 0;
            }

            if (baseColorId != 0) {
                toolbarColor = ContextCompat.getColor(context, baseColorId);
            } else {
                // With no host match the theme's colorPrimary is used; if the theme lacks it,
                // toolbarColor stays null and no colour is sent, and the Color.RED default is
                // never reached because hasValue is checked first.
                TypedArray ta = context.obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
                try {
                    toolbarColor = ta.hasValue(0)
                            ? (Integer) ta.getColor(0, Color.RED)
                            : null;
                } finally {
                    ta.recycle();
                }
            }
        } else {
            toolbarColor = toolbarColorOverride;
        }

        final Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);
        final ToolbarColorParams customTabsBuilder = new ToolbarColorParams();
        customTabsIntent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
        customTabsIntent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true);
        customTabsIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        if (toolbarColor != null) {
            // Force the toolbar colour to be fully opaque.
            customTabsBuilder.toolbarColor = toolbarColor | 0xff000000;
        }
        // A new intent holds only the three extras set above, so the session key is always added
        // here with a null binder; its presence marks the intent as a Custom Tabs request even
        // without a bound session.
        if (!customTabsIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
            final Bundle sessionExtras = new Bundle();
            sessionExtras.putBinder("android.support.customtabs.extra.SESSION", null);
            customTabsIntent.putExtras(sessionExtras);
        }

        customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        // The colour is read back from the params object, so it exists only when one was found or
        // supplied above.
        final Integer alternateToolbarColor = customTabsBuilder.toolbarColor;
        final Bundle optionsBundle = new Bundle();
        if (alternateToolbarColor != null) {
            optionsBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", alternateToolbarColor);
        }
        customTabsIntent.putExtras(optionsBundle);
        final String referrer = context.getPackageName();
        // EXTRA_REFERRER carries a Uri built from this app's package name.
        customTabsIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("2//" + referrer));

        // The clone, with the uri attached, only tests resolution; the real intent gets the uri
        // once a handler is known to exist.
        final Intent trialIntent = (Intent) customTabsIntent.clone();
        trialIntent.setData(uri);
        ComponentName cn = trialIntent.resolveActivity(context.getPackageManager());
        if (cn != null) {
            // EXTRA_EXCLUDE_COMPONENTS exists from API 24, hence the version check.
            if (Build.VERSION.SDK_INT >= 24) {
                customTabsIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[] {new ComponentName(context, MainActivity.class)});
            }
            customTabsIntent.setData(uri);
            ContextCompat.startActivity(context, customTabsIntent, null);
        } else {
            if (showFallback) {
                return launchViewIntent(context, uri);
            }
        }
        return cn;
    }

    /**
     * Resolving first avoids the ActivityNotFoundException startActivity throws when no activity
     * handles the uri; in that case null is returned and nothing starts.
     */
    public static ComponentName launchViewIntent(Context context, Uri uri) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName cn = intent.resolveActivity(packageManager);
        if (cn != null) {
            context.startActivity(intent);
        }
        return cn;
    }

    /**
     * action is a bit mask, so several ACTION_ flags ORed together give true if the state supports
     * at least one of them.
     */
    public static boolean hasPlaybackAction(long action, final PlaybackStateCompat state) {
        return 0 != (action & state.getActions());
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Adds the transport runtime prefix to a tag: "X" becomes "TransportRuntime.X".
     */
    public static String prefixTransportTag(final String tag) {
        return "TransportRuntime." + tag;
    }

    /**
     * s1 must be as long as s2 or one char longer, and chars alternate starting with s1: "ace" and
     * "bd" give "abcde". An s2 longer than s1, or an s1 two or more longer, throws
     * IllegalArgumentException.
     */
    public static String interleaveStrings(final String s1, final String s2) {
        final int s1s2Differential = s1.length() - s2.length();
        if (s1s2Differential < 0 || s1s2Differential > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(s1.length() + s2.length());
        for (int i = 0; i < s1.length(); ++i) {
            sb.append(s1.charAt(i));
            // Skipped only for s1's last char when s1 is the longer string.
            if (s2.length() > i) {
                sb.append(s2.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * A null paired with a non-null, even an empty string, gives false. Empty strings then become
     * null, so two empty strings match, and other strings are compared ignoring case: "Abc" and
     * "aBC" give true.
     */
    public static boolean stringsMatchIgnoreCase(String s1, String s2) {
        if ((s1 == null) != (s2 == null)) {
            return false;
        }
        s1 = s1 != null && s1.isEmpty() ? null : s1;
        s2 = s2 != null && s2.isEmpty() ? null : s2;
        // Both null here means both inputs were null or both empty.
        if (s1 == null ? s2 != null : !s1.equalsIgnoreCase(s2)) {
            return false;
        } else
            return true;
    }

    /**
     * The same reference, including both null, gives true at once.
     */
    public static boolean charSequencesEqual(final CharSequence s1, final CharSequence s2) {
        if (s1 == s2)
            return true;

        final CharSequence s1_ = s1 != null && s1.length() == 0 ? null : s1;
        final CharSequence s2_ = s2 != null && s2.length() == 0 ? null : s2;
        // Past the reference check, a null or empty argument gives false.
        if (s1_ == null || s2_ == null)
            return false;

        final int s1_Len = s1_.length();
        if (s1_Len != s2_.length())
            return false;

        // Two Strings use equals; mixed types are compared char by char, so a String and a
        // StringBuilder with the same characters are equal.
        if (s1_ instanceof String && s2_ instanceof String) {
            return s1_.equals(s2_);
        }
        for (int i = 0; i < s1_Len; i++) {
            if (s1_.charAt(i) != s2_.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    // Builds the tag and the message without emitting them.
    public static void logFormatted(final String className, final String formatString, final Object arg) {
        prefixTransportTag(className);
        // String.format still runs, so a format string that doesn't fit arg throws an
        // IllegalFormatException even though nothing is emitted.
        String.format(formatString, arg);
    }

    /**
     * Only null maps to null; String.valueOf alone would give the text "null".
     */
    public static String toStringOrNull(final Object obj) {
        return obj == null
                ? null
                : String.valueOf(obj);
    }

    /**
     * The preference is stored as a String and parsed here: a missing key, a null value or text
     * that isn't a decimal int gives defaultValue, while a value stored under another type makes
     * getString throw ClassCastException.
     */
    public static int getIntPreference(final SharedPreferences prefs, final String option, final int defaultValue) {
        if (prefs.contains(option)) {
            final String value = prefs.getString(option, null);
            try {
                return Integer.parseInt(value);
            } catch (final NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Throws NullPointerException for a null collection or at the first null element; otherwise
     * returns the same collection for chaining.
     */
    public static <T> Collection<T> requireNonNullElements(final Collection<T> collection) {
        Objects.requireNonNull(collection);
        for (final T value : collection) {
            Objects.requireNonNull(value);
        }
        return collection;
    }

    public static SpannableStringBuilder linkifyUrls(CharSequence source) {
        // Converts URLSpans with focus-on-press highlighting off, linkify on and no colour
        // override.
        return linkifyUrlsWithOptions(source, false, true, null);
    }

    public static SpannableStringBuilder linkifyUrlsWithOptions(CharSequence source, boolean highlightFocusOnPressed, boolean linkify, Integer textColor) {
        // The builder copies the text and its spans, so the caller's source is left unchanged.
        final SpannableStringBuilder ssb = new SpannableStringBuilder(source);
        // Spans are gathered into an array first, so adding and removing spans in the loop doesn't
        // disturb the iteration.
        final URLSpan spans[] = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            final String url = span.getURL();
            // A URLSpan with a null URL is left in place.
            if (url == null) {
                continue;
            }
            final LinkSpan linkSpan = new LinkSpan(Uri.parse(url), highlightFocusOnPressed, linkify, textColor);
            final int start = ssb.getSpanStart(span);
            final int end = ssb.getSpanEnd(span);
            // The LinkSpan covers the same range, always with exclusive-exclusive flags whatever
            // the original span used.
            ssb.setSpan(linkSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.removeSpan(span);
        }
        return ssb;
    }

    /**
     * Joins the non-null elements as first, middle ones after commas, and the last after an
     * ampersand, with both delimiters taken from string resources. If those resources were "," and
     * "&", then "a", "b" and "c" would give "a, b & c", and two elements would give "a & b".
     */
    public static SpannableStringBuilder formatListWithConjunction(Context context, final Collection<?> collection) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        final int length = collection.size();
        CharSequence delimRegular = context.getText(R.string.delimiter_comma);
        int count = 0;
        for (Object o : collection) {
            if (o == null) {
                continue;
            }
            if (count == 0) {
                appendObject(ssb, o);
            } else {
                // The ampersand goes before the element appended when count equals size minus one;
                // size includes skipped nulls, so with a null present the ampersand can move or be
                // left out.
                boolean isIntermediate = count == (length - 1);
                CharSequence delimInjection = (isIntermediate) ? (CharSequence) context.getText(R.string.delimiter_ampersand) : (CharSequence) delimRegular;
                if (isIntermediate) {
                    // The ampersand gets a space on both sides, while the comma only has one after
                    // it.
                    ssb.append(" ");
                }
                ssb.append(delimInjection).append(" ");
                appendObject(ssb, o);
            }
            count++;
        }
        return ssb;
    }

    /**
     * A SpanWrapper's text is appended with its span and flags, and any other value that is
     * neither CharSequence nor Character is appended through toString; a null o throws, and the
     * joiners in this class skip nulls before calling it.
     */
    public static SpannableStringBuilder appendObject(final SpannableStringBuilder ssb, final Object o) {
        if (o instanceof SpanWrapper) {
            SpanWrapper spanWrapper = (SpanWrapper) o;
            ssb.append(spanWrapper.text, spanWrapper.span, spanWrapper.flags);
        } else if (o instanceof CharSequence) {
            ssb.append((CharSequence) o);
        } else if (o instanceof Character) {
            ssb.append((char) ((Character) o).charValue());
        } else {
            ssb.append(o.toString());
        }
        return ssb;
    }

    /**
     * Arrays.asList wraps the array without copying; nulls are skipped by the join.
     */
    public static SpannableStringBuilder formatListWithConjunctionVarargs(Context context, Object... objects) {
        return formatListWithConjunction(context, Arrays.asList(objects));
    }

    public static SpannableStringBuilder joinWithSeparator(final CharSequence separator, final Iterable<?> iterable) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        // A null or empty separator concatenates the elements directly.
        final boolean haveSeparator = !TextUtils.isEmpty(separator);
        int count = 0;
        for (Object o : iterable) {
            if (o == null)
                continue;
            // The separator goes only between non-null elements, never before the first or after
            // the last.
            if (count != 0 && haveSeparator) {
                ssb.append(separator);
            }
            // count only records that an element has been appended and stays at 1 from then on.
            if (count == 0) {
                count = 1;
            }
            appendObject(ssb, o);
        }
        return ssb;
    }

    public static SpannableStringBuilder joinWithSeparatorVarargs(CharSequence separator, Object... objects) {
        return joinWithSeparator(separator, Arrays.asList(objects));
    }

    public static Bitmap drawableToBitmap(final Drawable drawable, final int width, final int height) {
        // Uses ARGB_8888, a transparent background and no padding.
        return drawableToBitmapWithOptions(drawable, width, height, DecodeFormat.PREFER_ARGB_8888, Color.TRANSPARENT, null);
    }

    /**
     * @param padding Rect of padding. Top is top, left is left, etc.
     */
    public static Bitmap drawableToBitmapWithOptions(final Drawable drawable, final int mipWidth, final int mipHeight, final DecodeFormat opts, final int bgColor, final Rect padding) {
        // Only PREFER_RGB_565 picks RGB_565; any other format gives ARGB_8888.
        final Bitmap.Config cfg = opts == DecodeFormat.PREFER_RGB_565
                ? Bitmap.Config.RGB_565
                : Bitmap.Config.ARGB_8888;
        final int padLeft, padTop, padH, padV;
        if (padding == null) {
            padTop = padLeft = padH = padV = 0;
        } else {
            padLeft = padding.left;
            padH = padding.right;
            padV = padding.bottom;
            padTop = padding.top;
        }
        // The bitmap grows by the padding on every side: 100 by 100 with padding 10 all round
        // gives 120 by 120.
        final int bitmapWidth = padLeft + mipWidth + padH;
        final int bitmapHeight = padTop + mipHeight + padV;
        final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, cfg);
        // The erase is skipped when bgColor is 0, which is Color.TRANSPARENT.
        if (bgColor != 0) {
            bitmap.eraseColor(bgColor);
        }
        final Canvas canvas = new Canvas(bitmap);
        // Bounds start at the left and top padding and end at the size minus the right and bottom
        // padding, never before their start; with the 100 by 100 example the drawable is drawn in
        // (10, 10, 90, 90). The bounds stay set on the caller's drawable afterwards.
        drawable.setBounds(padLeft, padTop, Math.max(padLeft, mipWidth - padH), Math.max(padTop, mipHeight - padV));
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Consumes up to seven bytes from buffer, stopping at the first mismatch, so its position
     * moves even when the check fails; quiet returns false where it would otherwise throw
     * ParserException.
     */
    public static boolean verifyVorbisHeader(int headerType, ParsableByteArray buffer, boolean quiet) throws ParserException {
        // Seven bytes: one header-type byte plus the six letters checked below.
        if (buffer.bytesLeft() < 7) {
            if (!quiet) {
                throw new ParserException(
                        "too short header: " + buffer.bytesLeft());
            }
            return false;
        }
        if (buffer.readUnsignedByte() != headerType) {
            if (!quiet) {
                throw new ParserException(
                        "expected header type " + Integer.toHexString(headerType));
            }
            return false;
        }
        // The six values are the character codes of the letters named in the exception message,
        // and || stops reading at the first mismatch.
        if (buffer.readUnsignedByte() != 118
                || buffer.readUnsignedByte() != 111
                || buffer.readUnsignedByte() != 114
                || buffer.readUnsignedByte() != 98
                || buffer.readUnsignedByte() != 105
                || buffer.readUnsignedByte() != 115) {
            if (!quiet) {
                throw new ParserException("expected characters 'vorbis'");
            }
            return false;
        }
        return true;
    }

    /**
     * Peeks a WAV stream's RIFF and WAVE identifiers and its format chunk and returns the fields
     * as a WavFormat, or null when an identifier doesn't match or the format code gives no
     * encoding; a bad block alignment throws ParserException instead.
     */
    public static WavFormat parseWavHeader(ExtractorInput input)
            throws ParserException, AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
            EOFException, InterruptedException, IOException {
        // Sixteen bytes hold the fixed format fields read below, and the same buffer is reused for
        // every peek.
        ParsableByteArray scratch = new ParsableByteArray(16);

        ChunkHeader chunkHeader = ChunkHeader.peek(input, scratch);
        if (chunkHeader.id != WavUtil.RIFF_FOURCC) {
            return null;
        }

        // The next four peeked bytes are compared with WAVE_FOURCC as a big-endian int.
        input.peekFully(scratch.getData(), 0, 4, false);
        scratch.setPosition(0);
        if (scratch.readInt() != WavUtil.WAVE_FOURCC) {
            return null;
        }

        // Skip chunks until we hit the format chunk.
        chunkHeader = ChunkHeader.peek(input, scratch);
        while (chunkHeader.id != WavUtil.FMT_FOURCC) {
            // Each unwanted chunk is passed over by its declared size, cast to int, until a format
            // chunk appears.
            input.advancePeekPosition((int) chunkHeader.size, false);
            chunkHeader = ChunkHeader.peek(input, scratch);
        }

        // The format fields are little-endian, unlike the identifiers read with readInt.
        input.peekFully(scratch.getData(), 0, 16, false);
        scratch.setPosition(0);
        int audioFormat = scratch.readLittleEndianUnsignedShort();
        int numChannels = scratch.readLittleEndianUnsignedShort();
        int sampleRate = scratch.readLittleEndianInt();
        int byteRate = scratch.readLittleEndianInt();
        int blockAlignment = scratch.readLittleEndianUnsignedShort();
        int bitsPerSample = scratch.readLittleEndianUnsignedShort();

        // Example: 2 channels of 16-bit samples need 2 * 16 / 8 = 4 bytes per block; any other
        // stated alignment throws ParserException.
        int expectedBlockAlignment = numChannels * bitsPerSample / 8;
        if (blockAlignment != expectedBlockAlignment) {
            throw new ParserException("Expected block alignment: "
                    + expectedBlockAlignment + "; got: " + blockAlignment);
        }

        int encoding;
        // Maps the format code to an encoding constant, with 0 marking an unsupported combination.
        switch (audioFormat) {
            case 1:
            case 65534:
                encoding = Util.getPcmEncoding(bitsPerSample);
                break;
            case 3:
                // Format code 3 yields an encoding only with 32-bit samples.
                encoding = bitsPerSample != 32
                        ? 0
                        : 4;
                break;
            case 6:
                encoding = 536870912;
                break;
            case 7:
                encoding = 268435456;
                break;
            default:
                encoding = 0;
                break;
        }

        // Unsupported encodings give null rather than an exception.
        if (encoding == 0) {
            return null;
        }

        // Passes over whatever the format chunk holds beyond its first 16 bytes, so the peek
        // position lands on the next chunk.
        input.advancePeekPosition((int) chunkHeader.size - 16, false);
        return new WavFormat(numChannels, sampleRate, byteRate, blockAlignment, bitsPerSample, encoding);
    }

    /**
     * Builds the drawable for a fixed set of resource ids in code, one case per id; any other id
     * throws IllegalArgumentException.
     */
    public static Drawable getDialDrawable(final Context context, final int resId) {
        switch (resId) {
            case R.drawable.sl_shadowed__dial_thumb_black_16dp: {
                // A StateListDrawable uses the first state set that matches, so the empty state
                // set, which matches every state, has to be added last.
                final StateListDrawable std = new StateListDrawable();
                std.addState(ViewUtils.STATE_ACTIVATED, AppCompatResources.getDrawable(context, R.drawable.ic_dial_thumb_triangle_activated_black_16dp));
                // Activated and disabled states show the same activated triangle.
                std.addState(ViewUtils.STATE_NOT_ENABLED, AppCompatResources.getDrawable(context, R.drawable.ic_dial_thumb_triangle_activated_black_16dp));
                std.addState(EmptyArrays.EMPTY_INTS, AppCompatResources.getDrawable(context, R.drawable.ic_dial_thumb_triangle_deactivated_black_16dp));
                return std;
            }
            case R.drawable.ll_shadowed__dial_tick_24dp: {
                // addLevel(0, level, d) gives item k the level range 0 to k, and LevelListDrawable
                // shows the first item whose range holds the current level, so level 0 shows the
                // first drawable and level 1 the second.
                final LevelListDrawable lvd = new LevelListDrawable();
                final IntStream drawableIds = IntStream.of(
                        R.drawable.ic_dial_tick_primary_24dp,
                        R.drawable.ic_dial_tick_secondary_24dp);
                final IntFunction loadDrawable = drawableResId -> AppCompatResources.getDrawable(context, drawableResId);
                final IntMapToObj drawables = new IntMapToObj<>(drawableIds.iterator(), loadDrawable);
                int level = 0;
                while (drawables.hasNext()) {
                    lvd.addLevel(0, level, (Drawable) drawables.next());
                    level++;
                }
                return lvd;
            }

            case R.drawable.ll_shadowed__play_pause_black_24dp: {
                final LevelListDrawable lvd = new LevelListDrawable();
                final Resources res = context.getResources();
                // Each item covers 0 up to its integer resource and the first covering range wins,
                // so these integers must rise in the order added for every item to be reachable.
                lvd.addLevel(0, res.getInteger(R.integer.level_static_play), AppCompatResources.getDrawable(context, R.drawable.ic_play_black_24dp));
                lvd.addLevel(0, res.getInteger(R.integer.level_static_pause), AppCompatResources.getDrawable(context, R.drawable.ic_pause_black_24dp));
                lvd.addLevel(0, res.getInteger(R.integer.level_animated_play_pause), AppCompatResources.getDrawable(context, R.drawable.avd_play_pause_black_24dp));
                lvd.addLevel(0, res.getInteger(R.integer.level_animated_pause_play), AppCompatResources.getDrawable(context, R.drawable.avd_pause_play_black_24dp));
                return lvd;
            }

            case R.drawable.ll_shadowed__landmarks_dial_16dp: {
                final LevelListDrawable lvd = new LevelListDrawable();
                final StateListDrawable regular = new StateListDrawable();
                regular.addState(ViewUtils.STATE_CHECKED, AppCompatResources.getDrawable(context, R.drawable.ic_landmark_dial_default_checked_accent_16dp));
                regular.addState(EmptyArrays.EMPTY_INTS, AppCompatResources.getDrawable(context, R.drawable.ic_landmark_dial_default_unchecked_white_16dp));
                // Level 0 is the regular landmark and level 1 the set-break one, each switching
                // between checked and unchecked art.
                lvd.addLevel(0, 0, regular);
                final StateListDrawable setBreak = new StateListDrawable();
                setBreak.addState(ViewUtils.STATE_CHECKED, AppCompatResources.getDrawable(context, R.drawable.ic_landmark_dial_set_break_checked_accent_16dp));
                setBreak.addState(EmptyArrays.EMPTY_INTS, AppCompatResources.getDrawable(context, R.drawable.ic_landmark_dial_set_break_unchecked_green_16dp));
                lvd.addLevel(0, 1, setBreak);
                return lvd;
            }

            case R.drawable.ll_shadowed__landmarks_progress_3dp: {
                // Same rising-range scheme as the dial tick case: level 0 shows the default mark
                // and level 1 the set-break mark.
                final LevelListDrawable lvd = new LevelListDrawable();
                final IntStream drawableIds = IntStream.of(
                        R.drawable.ic_landmark_progress_default_checked_white_3dp,
                        R.drawable.ic_landmark_progress_set_break_checked_green_3dp);
                final IntFunction loadDrawable = drawableResId -> AppCompatResources.getDrawable(context, drawableResId);
                final IntMapToObj drawables = new IntMapToObj<>(drawableIds.iterator(), loadDrawable);
                int level = 0;
                while (drawables.hasNext()) {
                    lvd.addLevel(0, level, (Drawable) drawables.next());
                    level++;
                }
                return lvd;
            }

            default:
                throw new IllegalArgumentException();
        }
    }

    public static ImageRequestManager getGlideRequestManager(Context context) {
        // Glide.with returns the manager tied to the context's lifecycle; the cast throws
        // ClassCastException unless that manager is an ImageRequestManager.
        return (ImageRequestManager) Glide.with(context);
    }

    public static ImageRequestManager getGlideRequestManagerForFragment(final Fragment fragment) {
        // Fragment-scoped variant, with the same cast rule.
        final RequestManager requestManager = Glide.with(fragment);
        return (ImageRequestManager) requestManager;
    }

    public static boolean isWithinMaxSize(final int width, final int height) {
        // Integer.MIN_VALUE in either dimension is rejected; otherwise both must fit within 512 by
        // 384, so 512 by 384 passes and 513 by 1 fails.
        return width != Integer.MIN_VALUE && height != Integer.MIN_VALUE && width <= 512 && height <= 384;
    }

    /**
     * Counts bits up to the highest set bit: 5 (binary 101) gives 3, 8 gives 4, and 0 or any
     * negative value gives 0.
     */
    public static int bitLength(int value) {
        int count = 0;
        while (value > 0) {
            count++;
            // The loop guard lets only positive values reach this shift, so the unsigned shift
            // acts like a plain halving.
            value >>>= 1;
        }
        return count;
    }

    /**
     * Returns the first action the CustomActionNameMatcher accepts for customAction, or null when
     * none does; a null actions throws NullPointerException.
     */
    public static PlaybackStateCompat.CustomAction findCustomAction(final Iterable<PlaybackStateCompat.CustomAction> actions, final String customAction) {
        Objects.requireNonNull(actions);
        // At most one element is taken from the filter, so matching stops at the first hit.
        final LazyIterator iterator = new LazyIterator<>(actions);
        final CustomActionNameMatcher matcher = new CustomActionNameMatcher(customAction);
        final ObjFilter matches = new ObjFilter<>(iterator, matcher);
        final Optional first;
        if (matches.hasNext()) {
            first = Optional.of(matches.next());
        } else {
            first = Optional.empty();
        }
        return (PlaybackStateCompat.CustomAction) first.orElse(null);
    }

    /**
     * Switches Z reordering on or off for what is drawn next on c: API 29 and up use the public
     * enableZ and disableZ, API 28 throws IllegalStateException, and older versions call the
     * barrier methods by reflection.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public static void setCanvasZEnabled(Canvas c, boolean enabled){
        if (Build.VERSION.SDK_INT >= 29) {
            if (enabled) {
                c.enableZ();
            } else {
                c.disableZ();
            }
            return;
        }
        if (Build.VERSION.SDK_INT == 28) {
            throw new IllegalStateException("This method doesn't work on Pie!");
        } else {
            // The barrier methods are not public, so they are looked up reflectively once.
            if (!barrierMethodsLoaded) {
                try {
                    Class<Canvas> canvasClass = Canvas.class;
                    reorderBarrierMethod = canvasClass.getDeclaredMethod("insertReorderBarrier");
                    // setAccessible lets the non-public methods be invoked.
                    reorderBarrierMethod.setAccessible(true);
                    inorderBarrierMethod = canvasClass.getDeclaredMethod("insertInorderBarrier");
                    inorderBarrierMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {

                }
                barrierMethodsLoaded = true;
            }

            try {
                // A null handle, left by a failed lookup, turns the call into a no-op.
                if (enabled && reorderBarrierMethod != null) { // enable Z
                    reorderBarrierMethod.invoke(c);
                }
                if (!enabled && inorderBarrierMethod != null) {
                    inorderBarrierMethod.invoke(c);
                }
            } catch (IllegalAccessException ignored) {

            } catch (InvocationTargetException e) {
                // An exception thrown inside the Canvas method is rethrown, unwrapped, as the
                // cause of a RuntimeException.
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * A null value removes the key, so an earlier value doesn't linger in the bundle.
     */
    public static void putSerializableOrRemove(Bundle bundle, String key, Serializable value) {
        if (value == null) {
            bundle.remove(key);
        } else {
            bundle.putSerializable(key, value);
        }
    }

    /**
     * The Integer is unboxed into putInt, so readers use getInt for it; null removes the key.
     */
    public static void putIntegerOrRemove(Bundle bundle, String key, Integer value) {
        if (value == null) {
            bundle.remove(key);
        } else {
            bundle.putInt(key, value);
        }
    }

    public static void putCharSequenceOrRemove(Bundle bundle, String key, CharSequence value) {
        if (value == null) {
            bundle.remove(key);
        } else {
            bundle.putCharSequence(key, value);
        }
    }

    /**
     * Dispatches on the model's runtime type so the builder's typed load overload is used; Java
     * picks overloads at compile time, so passing the Object straight through would always reach
     * load(Object).
     */
    public static <TranscodeType> ImageRequestBuilder<TranscodeType> applyModelToRequest(ImageRequestBuilder<TranscodeType> requestBuilder, Object model) {
        if (model instanceof byte[]) {
            // Byte-array models get the no-disk-cache option and then the skip-memory-cache
            // option.
            return (ImageRequestBuilder<TranscodeType>) requestBuilder.load((byte[]) model);
        }
        if (model instanceof Drawable) {
            return (ImageRequestBuilder<TranscodeType>) requestBuilder.load((Drawable) model);
        }
        if (model instanceof Integer) {
            // The signature keeps the app's version code and the night-mode bits of uiMode, so
            // the same resource id loaded in light and dark configurations gets different
            // signatures.
            return (ImageRequestBuilder<TranscodeType>) requestBuilder.load((Integer) model);
        }
        if (model instanceof Bitmap) {
            return (ImageRequestBuilder<TranscodeType>) requestBuilder.load((Bitmap) model);
        }
        if (model instanceof String) {
            return (ImageRequestBuilder<TranscodeType>) requestBuilder.load((String) model);
        }
        if (model instanceof Uri) {
            requestBuilder.load((Uri) model);
            return requestBuilder;
        }
        if (model instanceof File) {
            return (ImageRequestBuilder<TranscodeType>) requestBuilder.load((File) model);
        }
        // Models of any other type go to load(Object).
        return requestBuilder.load(model);
    }

    /**
     * Reads three colours from the context's theme with the dark AppCompat overlay on top:
     * colorSecondaryVariant for the outer circle, and the primary and secondary text colours for
     * title and description. An attribute the theme lacks leaves that TapTarget colour unchanged,
     * and the same TapTarget is returned.
     */
    public static TapTarget readThemeColors(Context context, final TapTarget instant) {
        final ContextThemeWrapper overlayContext = new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark);
        TypedArray themeTypedArray = overlayContext.obtainStyledAttributes(new int[] {R.attr.colorSecondaryVariant, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            if (themeTypedArray.hasValue(0))
                instant.outerCircleColorInt(themeTypedArray.getColor(0, Color.WHITE));
            if (themeTypedArray.hasValue(1))
                instant.titleTextColorInt(themeTypedArray.getColor(1, Color.WHITE));
            if (themeTypedArray.hasValue(2))
                instant.descriptionTextColorInt(themeTypedArray.getColor(2, Color.WHITE));
        } finally {
            // Recycling in finally releases the TypedArray even if a setter throws.
            themeTypedArray.recycle();
        }
        return instant;
    }

    public static RequestListener<Drawable> createDrawableFuture(View targetView, final ColorStateList rootBgTintList, final boolean enqueuePreDraw,
        final CancellationSignal cancellationSignal, final Target[] sharedElements) {
        // The single target view is wrapped in a one-element array for the listener.
        return new TintBackgroundRequestListener(cancellationSignal, rootBgTintList, sharedElements, new View[] {targetView}, enqueuePreDraw);
    }

    // Returns a signature key derived from the model's last-modified time, or null if it has none.
    public static ObjectKey getLastModifiedSignature(final Context context, final Object model) {
        final boolean isUri = model instanceof Uri;
        ObjectKey key = null;
        if (isUri) {
            final Uri uri = (Uri) model;
            final String scheme = uri.getScheme();
            // Only content URIs with this exact authority are asked; the provider returns an
            // Instant under "RESULT", and a null bundle or value gives null.
            if ("content".equalsIgnoreCase(scheme)
                    && "com.dalrato.wfmu.provider".equalsIgnoreCase(uri.getAuthority())) {
                final Bundle result = context.getContentResolver().call(uri, "GET_FILE_LAST_MODIFIED", uri.toString(), null);
                final org.threeten.bp.Instant lastModified = result == null
                        ? null
                        : (org.threeten.bp.Instant) result.getSerializable("RESULT");
                return lastModified != null ? new ObjectKey(Long.valueOf(lastModified.toEpochMilli())) : key;
            }
            if ("file".equalsIgnoreCase(scheme)) {
                // A file URI becomes a File through java.net.URI, and a key is made only for an
                // existing regular file.
                final File file = new File(URI.create(uri.toString()));
                if (file.exists() && file.isFile()) {
                    key = new ObjectKey(file.lastModified());
                }
            }
            return key;
        }
        // File.lastModified gives 0 for a missing file or an I/O error, and 0 yields no key.
        if (model instanceof File) {
            final long lastModified = ((File) model).lastModified();
            if (lastModified != 0L) {
                key = new ObjectKey(lastModified);
            }
        }
        // Any other model type gives null.
        return key;
    }

    /**
     * Copies every constraint from layMan0 into layMan, replacing what layMan held, then clears
     * each id in indices that the SetMembershipPredicate built over otherIndices accepts; layMan
     * is returned.
     */
    public static ConstraintSet removeIndices(final ConstraintSet layMan, final ConstraintSet layMan0, final int[] indices, final int... otherIndices) {
        layMan.clone(layMan0);
        // otherIndices are boxed into a Set so each index test is a set lookup.
        final Set excluded = IntStream.of(otherIndices).boxed().collect(Collectors.toSet());
        final IntStream matching = IntStream.of(indices).filter(new SetMembershipPredicate(excluded));
        while (matching.iterator().hasNext()) {
            final int index = matching.iterator().nextInt();
            layMan.clear(index);
        }
        return layMan;
    }

    /**
     * Compares the stream with the file in reads of up to 4096 bytes and returns false at the
     * first differing count or content; a path that is missing, not a file or unreadable gives
     * false. newContent is read but not closed.
     */
    public static boolean streamEqualsFile(InputStream newContent, File oldContent) throws IOException {
        if (!(oldContent.exists() && oldContent.isFile() && oldContent.canRead())) {
            return false;
        }
        byte[] a = new byte[4096];
        byte[] b = new byte[4096];
        ByteBuffer aBuffer = ByteBuffer.wrap(a);
        ByteBuffer bBuffer = ByteBuffer.wrap(b);
        int aCount, bCount;
        try (FileInputStream oldContentFis = new FileInputStream(oldContent)) {
            // The loop continues only while the stream fills the whole buffer; a shorter read or
            // -1 ends it, so an empty stream and an empty file both read -1 and compare equal.
            do {
                aCount = newContent.read(a);
                bCount = oldContentFis.read(b);
                // Two reads returning different counts end the comparison as unequal.
                if (aCount != bCount) {
                    return false;
                }
                if (aCount > 0) {
                    // The wrapping buffers are never moved, so each slice starts at 0 and the
                    // limit narrows it to the bytes just read.
                    ByteBuffer aSlice = aBuffer.slice();
                    ByteBuffer bSlice = bBuffer.slice();
                    aSlice.limit(aCount);
                    bSlice.limit(bCount);
                    if (!aSlice.equals(bSlice)) {
                        return false;
                    }
                }
            } while (aCount == 4096);
        }
        return true;
    }

    // Reads the PCR of a transport stream packet, or returns the unset time value.
    public static long readPcrFromPacket(final ParsableByteArray packet, final int startOfPacket, final int pcrPid) {
        // The position moves with each read, so on return it sits past whatever was read.
        packet.setPosition(startOfPacket);
        if (packet.bytesLeft() < 5) {
            // Fewer than five bytes can't hold the four-byte header plus the length byte read
            // below.
            return -9223372036854775807L;
        }
        final int header = packet.readInt();
        // A set bit under mask 0x800000 rejects the packet.
        if ((0x800000 & header) != 0) {
            return -9223372036854775807L;
        }
        // The 13 bits under mask 0x1fff00, shifted down by 8, must equal pcrPid.
        if ((0x1fff00 & header) >> 8 != pcrPid) {
            return -9223372036854775807L;
        }
        // Bit 0x20 of the header must be set, or the packet is rejected.
        if ((header & 0x20) == 0) {
            return -9223372036854775807L;
        }
        // The next byte must be at least 7, at least seven bytes must remain, and bit 0x10 of the
        // byte after it must be set; && stops reading at the first failing test.
        if (packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7 && (packet.readUnsignedByte() & 0x10) == 16) {
            final byte[] pcrBytes = new byte[6];
            // The six bytes at the current position are copied and then skipped. The shifts below
            // place byte 0 in bits 25 to 32 and keep only the top bit of byte 4 as bit 0, so bytes
            // 00 00 00 00 80 give 1.
            System.arraycopy(packet.getData(), packet.getPosition(), pcrBytes, 0, 6);
            packet.skipBytes(6);
            // 33-bit base value spread over the first five bytes.
            return (pcrBytes[0] & 0xffL) << 25 | (pcrBytes[1] & 0xffL) << 17 | (pcrBytes[2] & 0xffL) << 9
                    | (pcrBytes[3] & 0xffL) << 1 | (pcrBytes[4] & 0xffL) >> 7;
        }
        return -9223372036854775807L;
    }

    public static <TInput, TResult, TException extends Throwable> TResult followRedirects(int maxRedirects, final TInput request, final com.google.android.datatransport.runtime.retries.Function<TInput, TResult, TException> backend, final RetryStrategy<TInput, TResult> strategy) throws TException {
        // Passes every argument unchanged to Retries.retry, and any TException from there
        // propagates as declared.
        return Retries.retry(maxRedirects, request, backend, strategy);
    }

    public static <T> Collector<T, ?, Stream<T>> toStreamCollector() {
        // Gathers elements into a list, then maps the finished list through
        // ReverseListMapper.INSTANCE to produce the resulting Stream.
        return Collectors.collectingAndThen(Collectors.toList(), ReverseListMapper.INSTANCE);
    }
}
