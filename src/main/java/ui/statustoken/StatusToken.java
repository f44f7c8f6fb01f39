/*
 * Describes small status badges and renders them either as child views or as styled text spans.
 * Each badge is a label, an icon or a widget class, plus its styles. The static populateTokens
 * matches a ViewGroup's children position by position against a token array. It builds missing
 * views by reflection through resolveViewClass and tags each view with its token, so later calls
 * can keep views that still match. updateTokens and updateTokensSorted only produce that array,
 * the latter ordered by TokenPriorityFunction. decorateText and decorateLabel read colors, padding
 * and caps from the token's style resources and return spannable text, the latter drawn through
 * TokenSpan.
 */
package ui.statustoken;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.einzelcode.woofmoo.R;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;

import java.util.Comparator;

import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.iterator.LazyIterator;

public enum StatusToken {
	/**
	 * Entries given a View class use the second constructor and carry no label resource. The rest
	 * pass a string or drawable resource, and its type later decides between TextView and
	 * ImageView.
	 */
	PROGRESS(ProgressBarCompat.class, 0, 0, R.style.StatusToken_ProgressBar),
	PROGRESS_INDETERMINATE(ProgressBar.class, 0, 0, R.style.StatusToken_ProgressBar_Indeterminate),
	LIVE(R.string.token_live, R.string.token_live, 0, R.style.StatusToken_Text_Live),
	LIVE_ACTIVE(R.string.token_live, R.string.token_live, 0, R.style.StatusToken_Text_Live_Active),
	STREAM(R.string.token_stream, R.string.token_stream, 0, R.style.StatusToken_Text_Stream),
	STREAM_ACCENT(R.string.token_stream, R.string.token_stream, 0, R.style.StatusToken_Text_Stream_Accent),
	NEXT_SHOW(R.string.token_next_show, R.string.token_next_show, 0, R.style.StatusToken_Text_NextShow),
	SET_BREAK(R.string.token_set_break_short, R.string.token_set_break_short, 0, R.style.StatusToken_Text_SetBreak),
	NEW_TEXT(R.string.token_new, R.string.token_new, 0, R.style.StatusToken_Text_New),
	DISCOGS_TYPE_RELEASE(R.string.discogs_result_type_release, R.string.discogs_result_type_release, 0, R.style.StatusToken_Text_Discogs_Type_Release),
	DISCOGS_TYPE_RELEASES(R.string.discogs_result_type_releases, R.string.discogs_result_type_releases, 0, R.style.StatusToken_Text_Discogs_Type_Release),
	DISCOGS_TYPE_MASTER(R.string.discogs_result_type_master, R.string.discogs_result_type_master, 0, R.style.StatusToken_Text_Discogs_Type_Master),
	DISCOGS_TYPE_MASTERS(R.string.discogs_result_type_masters, R.string.discogs_result_type_masters, 0, R.style.StatusToken_Text_Discogs_Type_Master),
	DISCOGS_TYPE_ARTIST(R.string.discogs_result_type_artist, R.string.discogs_result_type_artist, 0, R.style.StatusToken_Text_Discogs_Type_Artist),
	DISCOGS_TYPE_LABEL(R.string.discogs_result_type_label, R.string.discogs_result_type_label, 0, R.style.StatusToken_Text_Discogs_Type_Label),
	SPOTIFY_TYPE_ALBUM(R.string.header_album, R.string.header_album, 0, R.style.StatusToken_Text_Spotify_Type_Album_Album),
	SPOTIFY_TYPE_SINGLE(R.string.title_single, R.string.title_single, 0, R.style.StatusToken_Text_Spotify_Type_Album_Single),
	SPOTIFY_TYPE_COMPILATION(R.string.title_compilation, R.string.title_compilation, 0, R.style.StatusToken_Text_Spotify_Type_Album_Compilation),
	TEXT(TextView.class, 0, 0, R.style.StatusToken_Text),
	TEXT_INVERTED(TextView.class, 0, 0, R.style.StatusToken_Text_Inverted),
	TEXT_INVERTED_ACCENT(TextView.class, 0, 0, R.style.StatusToken_Text_Inverted_Accent),
	/**
	 * When this entry's drawable is Animatable, populateTokens starts it after adding the
	 * ImageView to the target.
	 */
	DOWNLOAD_RUNNING(R.drawable.avd_file_download_running, R.string.description_token_downloading, 0, R.style.StatusToken_Image),
	DOWNLOAD_SUCCEEDED(R.drawable.ic_cloud_done_black_24dp, R.string.description_token_downloaded, 0, R.style.StatusToken_Image),
	DOWNLOAD_FAILED(R.drawable.ic_cloud_error_black_24dp, R.string.description_token_download_failed, 0, R.style.StatusToken_Image_Error),
	PLAYBACK_WARNING(R.drawable.ic_warning_black_24dp, R.string.description_token_warning, 0, R.style.StatusToken_Image_Error),
	UNPLAYED(R.drawable.ic_ext_custom_unplayed_black_16dp, R.string.description_token_unplayed, 0, R.style.StatusToken_Image_Unplayed),
	FAVORITE_ACCENT(R.drawable.ic_bookmark_black_24dp, R.string.description_token_favorite, 0, R.style.StatusToken_Image_Favorite),
	COMPLETED(R.drawable.ic_ext_mdi_check_bold_black_24dp, R.string.description_token_completed, 0, R.style.StatusToken_Image_Completed),
	NOW_PLAYING(R.drawable.ic_volume_up_black_24dp, R.string.description_token_now_playing, 0, R.style.StatusToken_Image),
	NOW_PLAYING_ACCENT(R.drawable.ic_volume_up_black_24dp, R.string.description_token_now_playing, 0, R.style.StatusToken_Image_Accent),
	PREEMPTION(R.drawable.ic_ext_mdi_swap_vertical_bold_black_24dp, R.string.description_token_preemption, 0, R.style.StatusToken_Image),
	WEB_ONLY(R.drawable.ic_language_black_24dp, R.string.description_token_web_only, 0, R.style.StatusToken_Image),
	NEW_ICON(R.drawable.ic_ext_custom_unplayed_black_16dp, R.string.description_token_new_releases, 0, R.style.StatusToken_Image_New),
	ARCHIVED(R.drawable.ic_ext_mdi_archive_black_24dp, R.string.title_archived, 0, R.style.StatusToken_Image),
	;

	/**
	 * Maps a resource type name, as returned by Resources.getResourceTypeName, to the view class
	 * resolveViewClass builds for a label of that type; any other type maps to null.
	 */
	public static final ArrayMap<String, Class<? extends View>> viewClassByResType;
	static {
		viewClassByResType = new ArrayMap<>(2);
		viewClassByResType.put("string", TextView.class);
		viewClassByResType.put("drawable", ImageView.class);
	}

	/**
	 * Shows the tokens in enum declaration order, because EnumSet iterates by ordinal, and returns
	 * whether the children of target changed.
	 */
	public static boolean updateTokens(
			@NonNull final ViewGroup target,
			@NonNull final EnumSet<StatusToken> tokens)

	{
		return populateTokens(
				target,
				tokens.toArray(new StatusToken[0]));
	}

	/**
	 * Like updateTokens, but orders the tokens by the priority map first. A token missing from
	 * priorities sorts by its ordinal, so map values compete directly with ordinals. For example,
	 * with NOW_PLAYING mapped to -1, the set {LIVE, NOW_PLAYING} sorts to NOW_PLAYING (-1) then
	 * LIVE (ordinal 2).
	 */
	public static boolean updateTokensSorted(
			@NonNull final ViewGroup target,
			@NonNull final EnumSet<StatusToken> tokens,
			@NonNull final ArrayMap<StatusToken, Integer> priorities)
	{
		// Sort the tokens by priority, falling back to declaration order
		Objects.requireNonNull(tokens);
		final LazyIterator source = new LazyIterator<>(tokens);
		final TokenPriorityFunction priorityFunction = new TokenPriorityFunction(priorities);
		final ComparatorCompat<Comparable<Object>> naturalOrder = ComparatorCompat.naturalOrder();
		// Compares the Integer priorities returned by TokenPriorityFunction.
		final ComparatorCompat comparator = new ComparatorCompat<>(ComparatorCompat.comparing(priorityFunction));
		final Iterator iterator = new ObjSorted<>(source, comparator);

		// Drains the sorted iterator so the count is known before the arrays are sized.
		final ArrayList list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}

		final int size = list.size();
		// Lists this large throw here instead of reaching the array allocation below.
		if (size >= 2147483639L) {
			throw new IllegalArgumentException("Stream size exceeds max array size");
		}

		// Holds an Object array of exactly size slots, so toArray below fills it in place. When
		// Arrays.copyOf is unavailable at run time, the reflective branch builds the same empty
		// array.
		Object[] template = new Object[0];
		try {
			template = Arrays.copyOf(template, size);
		} catch (NoSuchMethodError e) {
			final Object[] copy = (Object[])Array.newInstance(template.getClass().getComponentType(), size);
			System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
			template = copy;
		}

		final Object[] sorted = list.toArray(template);
		// Copies into a StatusToken array because the sorted result is typed as Object[].
		final StatusToken[] t = new StatusToken[size];
		System.arraycopy(sorted, 0, t, 0, size);

		return populateTokens(
				target,
				t);
	}

	/**
	 * Makes child i of target show tokens[i] for every i, then drops the children past the end. A
	 * child whose tag already holds that token is kept; any other child is replaced. Returns true
	 * if any view was added or removed. Example: children tagged [LIVE, NEW_TEXT, COMPLETED] and
	 * tokens [LIVE, STREAM] keep LIVE, swap NEW_TEXT for a new STREAM view and remove COMPLETED.
	 */
	@SuppressLint("NewApi")
	public static boolean populateTokens(
			@NonNull final ViewGroup target,
			@NonNull final StatusToken... tokens)
	{
		final Context context = target.getContext();
		boolean modified = false;

		for (int i = 0; i < tokens.length; i++) {
			StatusToken statusToken = tokens[i];

			final View child = target.getChildAt(i);

			if (child != null) {
				// A child without this tag yields null, which never equals a token, so that child
				// is replaced.
				final StatusToken childToken = (StatusToken)child.getTag(R.id.tag_status_token);
				if (statusToken.equals(childToken)) {
					// Already visible
					continue;
				} else {
					// The replacement is inserted at this same index further down, so later
					// children keep their positions.
					target.removeViewAt(i);
				}
			}

			final Class<? extends View> viewClass = statusToken.resolveViewClass(context);
			Constructor ctor;

			// Tries the widest View constructor first, down to the Context-only one. A class with
			// none of these four fails with IllegalStateException.
			try {
				ctor = viewClass.getConstructor(Context.class, AttributeSet.class, int.class, int.class);
			} catch (NoSuchMethodException ignored) {
				try {
					ctor = viewClass.getConstructor(Context.class, AttributeSet.class, int.class);
				} catch (NoSuchMethodException ignored1) {
					try {
						ctor = viewClass.getConstructor(Context.class, AttributeSet.class);
					} catch (NoSuchMethodException ignored2) {
						try {
							ctor = viewClass.getConstructor(Context.class);
						} catch (NoSuchMethodException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}

			final View n;

			try {
				// The attribute set passed is always null. extraInt goes in as the default style
				// attribute and styleRes as the default style resource, so styleRes is applied
				// only when the four-argument constructor exists.
				switch (ctor.getParameterTypes().length) {
					case 1:
						n = (View)ctor.newInstance(context);
						break;

					case 2:
						n = (View)ctor.newInstance(context, null);
						break;

					case 3:
						n = (View)ctor.newInstance(context, null, statusToken.extraInt);
						break;

					case 4:
						n = (View)ctor.newInstance(context, null, statusToken.extraInt, statusToken.styleRes);
						break;

					default:
						throw new IllegalStateException();
				}
			} catch (InstantiationException | InvocationTargetException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}

			// Wrap-content size, centered vertically; progress bars override this below.
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			// labelRes is a string for a TextView and a drawable for an ImageView, matching how
			// resolveViewClass chose the class.
			if (n instanceof TextView) {
				final TextView t = (TextView)n;

				if (statusToken.labelRes != 0) {
					t.setText(statusToken.labelRes);
				}

				if (statusToken.appearanceRes != 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						t.setTextAppearance(statusToken.appearanceRes);
					} else {
						t.setTextAppearance(context, statusToken.appearanceRes);
					}
				}
			} else if (n instanceof ImageView) {
				final ImageView image = (ImageView)n;

				if (statusToken.labelRes != 0) {
					image.setImageResource(statusToken.labelRes);
				}

				if (statusToken.appearanceRes != 0) {
					final ColorStateList colorStateList;
					// appearanceRes may be a theme attribute, resolved against the context's
					// theme, or a direct color resource; any other resource type throws.
					final String resType = context.getResources().getResourceTypeName(statusToken.appearanceRes);
					switch (resType) {
						case "attr": {
							final TypedArray ta = context.obtainStyledAttributes(new int[] { statusToken.appearanceRes });
							try {
								colorStateList = ta.getColorStateList(0);
							} finally {
								ta.recycle();
							}
						} break;

						case "color": {
							colorStateList = AppCompatResources.getColorStateList(
									context, statusToken.appearanceRes);
						} break;

						default:
							throw new IllegalStateException();
					}

					image.setImageTintList(colorStateList);
				}
			} else if (n instanceof ProgressBar) {
				// Progress bars get a fixed width from resources and fill the parent's height
				// instead of wrapping.
				layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.status_token_explicit_dimen);
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			n.setLayoutParams(layoutParams);
			// This tag lets the next populateTokens call keep the view when the same token returns
			// at this index.
			n.setTag(R.id.tag_status_token, statusToken);

			if (statusToken.descriptionRes != 0) {
				n.setContentDescription(context.getText(statusToken.descriptionRes));
			}

			target.addView(n, i);
			modified = true;

			// Animatable drawables are started only after the view has been added to target.
			if (n instanceof ImageView) {
				final Drawable drawable = ((ImageView)n).getDrawable();
				if (drawable instanceof Animatable) {
					((Animatable)drawable).start();
				}
			}
		}

		// Children beyond the token count are removed; with an empty token array every child goes.
		final int additionalChildren = target.getChildCount() - tokens.length;
		if (additionalChildren > 0) {
			target.removeViews(tokens.length, additionalChildren);
			modified = true;
		}

		return modified;
	}

	/**
	 * Builds spannable text of contents, label, contents, leaving contents out when it is null.
	 * One background span and one foreground color span cover all of it. Colors and the all-caps
	 * flag are read from appearanceRes and then styleRes, so a value in styleRes wins. Example:
	 * contents " " and a label "Live" whose style sets textAllCaps give " LIVE ", fully colored.
	 */
	public CharSequence decorateText(Context context, CharSequence contents_) {
		CharSequence label;
		if (labelRes != 0) {
			label = context.getText(labelRes);
		} else {
			label = "";
		}

		final int[] styleResIds = new int[] {
				appearanceRes,
				styleRes,
		};

		Integer bgColor = null;
		@Nullable Integer fgColor = null;
		// Zero resource ids are skipped, so a token without styles yields no spans.
		for (int styleResId : styleResIds) {
			if (styleResId != 0) {
				TypedArray ta = context.obtainStyledAttributes(styleResId, new int[] {
						android.R.attr.backgroundTint,
						android.R.attr.background,
				});
				try {
					// The background color comes from the tint entry at index 0.
					if (ta.hasValue(0)) {
						bgColor = ta.getColor(0, 0);
					}
				} finally {
					ta.recycle();
				}

				ta = context.obtainStyledAttributes(styleResId, new int[] {
						android.R.attr.textColor,
						android.R.attr.textAllCaps,
				});
				try {
					if (ta.hasValue(0)) {
						fgColor = ta.getColor(0, 0);
					}

					// Upper-casing goes through String with the default locale, so any spans the
					// label resource carried are dropped.
					if (ta.getBoolean(1, false)) {
						label = label.toString().toUpperCase();
					}
				} finally {
					ta.recycle();
				}
			}
		}

		final List<CharacterStyle> styles = new ArrayList<>(2);
		if (bgColor != null) {
			styles.add(new BackgroundColorSpan(bgColor));
		}
		if (fgColor != null) {
			styles.add(new ForegroundColorSpan(fgColor));
		}

		final SpannableStringBuilder dummy = new SpannableStringBuilder();
		if (contents_ != null) {
			dummy.append(contents_);
		}
		dummy.append(label);
		if (contents_ != null) {
			dummy.append(contents_);
		}

		for (CharacterStyle characterStyle : styles) {
			// Each span runs from 0 to the full length, covering both copies of contents and the
			// label.
			dummy.setSpan(characterStyle, 0, dummy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return dummy;
	}

	/**
	 * Returns the label, upper-cased if a style asks for it, under one TokenSpan that draws a
	 * padded background box with the given margins. A TextAppearanceSpan is added when a style
	 * names a text appearance. Padding, colors and text appearance are read from appearanceRes and
	 * then styleRes. Later values overwrite earlier ones, except the background tint, where the
	 * first nonzero tint is kept.
	 */
	public CharSequence decorateLabel(Context context, final int marginStart, final int marginEnd) {
		final CharSequence label;
		if (labelRes != 0) {
			label = context.getText(labelRes);
		} else {
			label = "";
		}

		final int[] styleResIds = new int[] {
				appearanceRes,
				styleRes,
		};

		@Nullable Integer fgColor = null;
		@ColorInt int backgroundColor = 0;
		@ColorInt int backgroundTint = 0;
		CharSequence wrappedLabel = label;

		int pb_start = 0;
		int pb_end = 0;
		@StyleRes int textAppearance = 0;
		for (int styleResId : styleResIds) {
			if (styleResId != 0) {
				TypedArray ta = context.obtainStyledAttributes(styleResId, new int[] {
						android.R.attr.paddingStart,
						android.R.attr.paddingEnd,
				});
				try {
					if (ta.hasValue(0)) {
						pb_start = ta.getDimensionPixelSize(0, 0);
					}

					if (ta.hasValue(1)) {
						pb_end = ta.getDimensionPixelSize(1, 0);
					}
				} finally {
					ta.recycle();
				}

				ta = context.obtainStyledAttributes(styleResId, new int[] {
						android.R.attr.background,
						android.R.attr.backgroundTint,
				});
				try {
					if (ta.hasValue(0)) {
						backgroundColor = ta.getColor(0, 0);
					}

					// The check keeps the first tint found; a tint of exactly 0 counts as unset.
					if (ta.hasValue(1) && backgroundTint == 0) {
						backgroundTint = ta.getColor(1, 0);
					}
				} finally {
					ta.recycle();
				}

				ta = context.obtainStyledAttributes(styleResId, new int[] {
						android.R.attr.textColor,
						android.R.attr.textAllCaps,
						android.R.attr.textAppearance,
				});
				try {
					if (ta.hasValue(0)) {
						fgColor = ta.getColor(0, 0);
					}

					// Once any style sets textAllCaps the label stays upper-cased; a later style
					// cannot turn it off.
					if (ta.getBoolean(1, false)) {
						wrappedLabel = label.toString().toUpperCase();
					}

					if (ta.hasValue(2)) {
						textAppearance = ta.getResourceId(2, 0);
					}
				} finally {
					ta.recycle();
				}
			}
		}

		final List<CharacterStyle> styles = new ArrayList<>(2);

		if (textAppearance != 0) {
			styles.add(new TextAppearanceSpan(context, textAppearance));
		}

		final ColorFilter colorFilter;
		// SRC_IN replaces the background color with the tint while keeping the background color's
		// alpha. With no tint, the background color is drawn as it is.
		if (backgroundTint != 0) {
			colorFilter = new PorterDuffColorFilter(
					backgroundTint,
					PorterDuff.Mode.SRC_IN);
		} else {
			colorFilter = null;
		}

		// The corner radius is fixed at 0, so TokenSpan draws a square-cornered rectangle.
		styles.add(new TokenSpan(
				backgroundColor,
				colorFilter,
				0,
				fgColor,
				pb_start,
				pb_end,
				marginStart,
				marginEnd));

		// Built from the possibly upper-cased label; the span range uses the length of that text.
		final Spannable dummy = new SpannableString(wrappedLabel);

		for (CharacterStyle characterStyle : styles) {
			dummy.setSpan(characterStyle, 0, wrappedLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return dummy;
	}

	/**
	 * Constructor for labelled tokens. viewClass stays null, so resolveViewClass derives the view
	 * from the resource type of labelRes.
	 */
	private StatusToken(int labelRes, int descriptionRes, int extraInt, int styleRes) {
		this.labelRes = labelRes;
		this.descriptionRes = descriptionRes;
		this.extraInt = extraInt;
		this.styleRes = styleRes;
		this.appearanceRes = 0;
		this.viewClass = null;
	}

	/**
	 * Constructor for tokens that name their view class directly and carry no label.
	 */
	private StatusToken(Class<? extends View> viewClass, int descriptionRes, int extraInt, int styleRes) {
		this.labelRes = 0;
		this.descriptionRes = descriptionRes;
		this.extraInt = extraInt;
		this.styleRes = styleRes;
		this.appearanceRes = 0;
		this.viewClass = viewClass;
	}

	/**
	 * String or drawable resource shown by the token's view and by the decorate methods, or 0 for
	 * none.
	 */
	@NonNull
	@StringRes
	public final int labelRes;

	/**
	 * Content description for the created view; 0 leaves it unset.
	 */
	@StringRes
	public final int descriptionRes;

	/**
	 * Passed as the third constructor argument, the default style attribute; it is 0 for every
	 * entry above.
	 */
	public final int extraInt;

	/**
	 * Default style resource for the four-argument View constructor, also read by decorateText and
	 * decorateLabel.
	 */
	@NonNull
	@StyleRes
	public final int styleRes;

	/**
	 * Set to 0 by both constructors. So populateTokens skips its text-appearance and tint steps,
	 * and the decorate methods read only styleRes.
	 */
	@StyleRes
	public final int appearanceRes;

	/**
	 * Explicit view class, or null when the class must be derived from labelRes.
	 */
	@Nullable
	public final Class<? extends View> viewClass;

	/**
	 * Returns viewClass when it is set. Otherwise it looks up the resource type of labelRes in
	 * viewClassByResType: TextView for a string, ImageView for a drawable, null for other types.
	 * Throws IllegalStateException when there is neither a class nor a label.
	 */
	public Class<? extends View> resolveViewClass(final Context context) {
		if (this.viewClass != null) {
			return this.viewClass;
		} else {
			if (this.labelRes == 0) {
				throw new IllegalStateException();
			}

			final Resources resources = context.getResources();
			final String resType = resources.getResourceTypeName(this.labelRes);
			return viewClassByResType.get(resType);
		}
	}

	/**
	 * Replacement span that sizes its text and draws it inside an optional filled box. Margins lie
	 * outside the box and padding inside it, on the start and end sides only.
	 */
	public static final class TokenSpan extends ReplacementSpan {
		public final int backgroundColor;
		@Nullable
		public final ColorFilter colorFilter;
		public final float cornerRadius;
		@Nullable
		public final Integer textColor;
		public final int paddingStart;
		public final int paddingEnd;
		public final int marginStart;
		public final int marginEnd;

		public TokenSpan(int backgroundColor, ColorFilter colorFilter, float cornerRadius, Integer textColor, int paddingStart, int paddingEnd, int marginStart, int marginEnd) {
			this.backgroundColor = backgroundColor;
			this.colorFilter = colorFilter;
			this.cornerRadius = cornerRadius;
			this.textColor = textColor;
			this.paddingStart = paddingStart;
			this.paddingEnd = paddingEnd;
			this.marginStart = marginStart;
			this.marginEnd = marginEnd;
		}

		public final RectF bounds = new RectF();

		@Override
		public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, @NonNull final Paint paint) {
			final float measureWidth = paint.measureText(text, start, end);

			// A background color of 0 means no box is drawn.
			if (this.backgroundColor != 0) {
				final int origColor = paint.getColor();
				final ColorFilter origColorFilter = paint.getColorFilter();
				final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
				final RectF bounds = this.bounds;
				// Vertically the box runs between the font's top and bottom metrics, measured from
				// baseline y. Horizontally it runs from the start margin to the end padding, and
				// the end margin is left empty.
				bounds.set(x + this.marginStart, y + fontMetricsInt.top, x + this.marginStart + this.paddingStart + measureWidth + this.paddingEnd, y + fontMetricsInt.bottom);

				try {
					paint.setColor(this.backgroundColor);
					// Color and filter are restored in finally, so the paint's color and filter
					// are unchanged for the text drawn next.
					paint.setColorFilter(this.colorFilter);

					if (this.cornerRadius == 0) {
						canvas.drawRect(bounds, paint);
					} else {
						canvas.drawRoundRect(bounds, this.cornerRadius, this.cornerRadius, paint);
					}
				} finally {
					paint.setColor(origColor);
					paint.setColorFilter(origColorFilter);
				}
			}

			// A null textColor keeps the paint's current color.
			if (this.textColor != null) {
				paint.setColor(this.textColor);
			}
			// Text starts after the start margin and padding, on the original baseline.
			canvas.drawText(text, start, end, x + this.marginStart + this.paddingStart, y, paint);
		}

		@Override
		public int getSize(@NonNull final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
			final float start_ = this.marginStart + this.paddingStart;
			return (int)(start_ + paint.measureText(text, start, end) + this.paddingEnd + this.marginEnd);
		}
	}
}
