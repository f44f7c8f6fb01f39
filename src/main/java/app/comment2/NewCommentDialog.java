/*
 * Builds and runs a reveal-animated dialog for writing a comment on an episode, which the caller
 * configures through arguments such as EPISODE_ID, AUTHOR_NAMES, INITIAL_CONTENT and
 * REVEAL_START_BACKGROUND_TINT. The name field is written to the default SharedPreferences on
 * every edit, and while the dialog is resumed, preference changes flow back through
 * onSharedPreferenceChanged into onAuthorNameChanged, which syncs the field and the avatar tint.
 * The content field suggests @names through AuthorNameAdapter and SpaceTokenizer. The toolbar's
 * post item is enabled only when both fields hold non-blank text and no submission is running.
 * submitComment starts a PlaylistCommentTask that reports back through the handler and is
 * cancelled with the shared signal in onDestroy.
 */
package app.comment2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Annotation;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.einzelcode.woofmoo.R;
import com.google.android.material.textfield.TextInputEditText;

import com.google.android.material.animation.ArgbEvaluatorCompat;
import app.comment.PlaylistCommentTask;
import app.dialog2.BaseRevealFragment;
import app.dialog2.RevealLayoutListener;
import app.settings.SettingsFragment;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.EmptyArrays;
import app.util2.ViewUtils;
import util.ArrayUtils;
import dialog.DialogCallbacks;
import dialog.MessageDialogFragment;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import androidx.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import com.annimon.stream.Stream;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Acts as the listener for its own MessageDialogFragment error dialogs and for default-preference
 * changes, which it receives only between onResume and onPause.
 */
public final class NewCommentDialog extends BaseRevealFragment
                                    implements MessageDialogFragment.Listener,
                                               SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int DEFAULT_FLAGS = 0;

    public static final class LinkSpan extends ClickableSpan {
        /**
         * A weak reference, so the span held by the notice text does not by itself keep the dialog
         * reachable; a click after the dialog is collected does nothing.
         */
        public final WeakReference<NewCommentDialog> dialogRef;

        public LinkSpan(NewCommentDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onClick(@NonNull View widget) {
            // A click does nothing unless the dialog is still reachable and has a Callbacks host.
            // When both hold, it asks the host for the profile Uri, then sets the reveal location
            // to the clicked view's centre before dismissing, so the exit animation starts from
            // the link.
            NewCommentDialog dialog = this.dialogRef.get();
            if (dialog != null) {
                Callbacks callbacks = dialog.listener;
                if (callbacks != null) {
                    callbacks.getProfileUri(dialog);
                    dialog.setRevealLocation(ViewUtils.getCenterInWindow(widget));
                    dialog.dismiss();
                }
            }
        }

    }

    public static final class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != SPACE) {
                i--;
            }

            // Skips any spaces between the found start and the cursor, so the start never moves
            // past the cursor.
            while (i < cursor && text.charAt(i) == SPACE) {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int length = text.length();
            for (int i = cursor; i < length; i++) {
                if (text.charAt(i) == SPACE) {
                    return i;
                }
            }
            return length;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == SPACE) {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == SPACE) {
                return text;
            }

            // Spans on styled input are copied onto the new string at the same offsets, so the
            // extra space is the only change.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom(
                        (Spanned) text,
                        0,
                        text.length(),
                        Object.class,
                        sp,
                        0
                );
                return sp;
            }
            return text + " ";
        }

        private static final char SPACE = ' ';

    }

    public static final class AuthorNameAdapter extends BaseAdapter
                                                implements Filterable {

        public final Context context;

        public String[] authorNames;
        public String[] filteredNames;
        public NameFilter filter;

        public AuthorNameAdapter(Context context, String[] authorNames) {
            this.context = context;
            this.authorNames = authorNames;
        }

        @Override
        public int getCount() {
            return this.authorNames.length;
        }


        @Override
        public Object getItem(int position) {
            // Framework autocomplete converts the chosen item to a string and inserts that, so the
            // "@" prefix here is what lands in the text.
            return ArrayUtils.newStringBuilder("@")
                             .append(this.authorNames[position])
                             .toString();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one and inflates a new one otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.item_comment_author, parent, false);
            }

            ImageView avatar = ViewCompat.requireViewById(view, android.R.id.icon);
            TextView authorName = ViewCompat.requireViewById(view, android.R.id.text1);

            // The bounds check leaves a recycled row's old contents unchanged when the position is
            // outside the current list.
            if (position >= 0 && position < this.authorNames.length) {
                String name = this.authorNames[position];
                authorName.setText(name);
                // Both tints come from the name itself, so the same name always gets the same pair
                // of colours, matching the avatar tint in onAuthorNameChanged.
                avatar.setImageTintList(ColorStateList.valueOf(ColorUtils.colorForKey(name, ColorUtils.Palette.PRIMARY)));
                avatar.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.colorForKey(name, ColorUtils.Palette.LIGHT)));
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and then reused, so filteredNames is snapshotted once per adapter.
            if (this.filter == null) {
                this.filter = new NameFilter();
            }
            return this.filter;
        }

        public final class NameFilter extends Filter {

            public NameFilter() {}

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                String[] returnedNames = EmptyArrays.EMPTY_STRINGS;
                // The first run copies the full list before publishResults can narrow authorNames,
                // so later constraints always match against every name and not the previous
                // result.
                if (AuthorNameAdapter.this.filteredNames == null) {
                    AuthorNameAdapter.this.filteredNames = Arrays.copyOf(AuthorNameAdapter.this.authorNames,
                                                                            AuthorNameAdapter.this.authorNames.length);
                }

                // An empty constraint brings back the whole snapshot. A constraint that does not
                // start with "@" leaves returnedNames as the empty array, so plain words get no
                // suggestions.
                if (constraint == null || constraint.length() == 0) {
                    returnedNames = AuthorNameAdapter.this.filteredNames;
                } else {
                    String filter = constraint.toString();

                    if (filter.startsWith("@")) {
                        // The "@" is dropped and the rest lowercased before being handed to
                        // PrefixPredicate. For example, "@Jo" becomes "jo".
                        filter = filter.substring(1)
                                       .toLowerCase();

                        Stream<String> names = Stream.of(AuthorNameAdapter.this.filteredNames);
                        Iterator<String> matching = new ObjFilter<>(names.iterator(), new PrefixPredicate(filter));
                        ArrayList<String> matches = new ArrayList<>();
                        while (matching.hasNext()) {
                            matches.add(matching.next());
                        }

                        // Copy the matching names into a String array
                        int size = matches.size();
                        // Stops before allocating when the match count reaches the largest array
                        // size the code accepts.
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        // A zero-length template is grown to exactly size slots so toArray fills
                        // it in place. The result is then copied element by element into a
                        // String[], which is the type publishResults casts to.
                        Object[] template = new Object[0];
                        try {
                            template = Arrays.copyOf(template, size);
                        } catch (NoSuchMethodError e) {
                            Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
                            System.arraycopy(template, 0, resized, 0, Math.min(size, template.length));
                            template = resized;
                        }
                        Object[] all = matches.toArray(template);
                        returnedNames = new String[size];
                        System.arraycopy(all, 0, returnedNames, 0, size);
                    }
                }
                results.values = returnedNames;
                results.count = returnedNames.length;

                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // A null result leaves the current list untouched.
                if (results.values == null) {
                    return;
                }
                AuthorNameAdapter.this.authorNames = (String[]) results.values;
                // An empty result invalidates the data set so the suggestion popup can close,
                // while any other result refreshes the rows.
                if (AuthorNameAdapter.this.authorNames.length > 0) {
                    AuthorNameAdapter.this.notifyDataSetChanged();
                } else {
                    AuthorNameAdapter.this.notifyDataSetInvalidated();
                }
            }

        }

    }

    public final TextWatcher authorNameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The trimmed name is stored, and an empty name removes the key altogether. The
            // apply() call updates the in-memory preferences at once and notifies the change
            // listener, so submitComment reads the latest name.
            CharSequence text = AppHelpers.trimWhitespace(NewCommentDialog.this.nameInput.getText());
            Context context = NewCommentDialog.this.requireContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            String key = context.getString(R.string.preference_comments_author_name_key);
            if (TextUtils.isEmpty(text)) {
                editor.remove(key);
            } else {
                editor.putString(key, text.toString());
            }
            editor.apply();
        }

    };

    /**
     * Attached to both inputs so every edit re-evaluates whether the post item is enabled.
     */
    public final TextWatcher optionsMenuWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            NewCommentDialog.this.invalidateOptionsMenu();
        }

    };

    public Toolbar toolbar;
    public ImageView avatar;
    public TextInputEditText nameInput;
    public MultiAutoCompleteTextView contentInput;
    public ProgressBar progress;

    public Callbacks listener;

    /**
     * Read by onPrepareOptionsMenu to disable posting while a task runs; changed only through
     * setSubmitting.
     */
    public boolean submitting;

    /**
     * Shared by every task this dialog starts. Once cancelled in onDestroy it stays cancelled, so
     * later tasks from the same instance start already cancelled.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Receives task results, which are passed to SubmitResultHandler; onDestroyView and
     * onSaveInstanceState remove its pending messages.
     */
    public final Handler handler = new Handler(new SubmitResultHandler(this));

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Bring down the callbacks
        Fragment host = this.getParentFragment();
        Context other = this.getActivity();

        // Picks the first of the parent fragment and the activity that implements Callbacks, so a
        // parent fragment wins; the listener is null when neither does.
        this.listener = Stream.of(host, other)
                              .select(Callbacks.class)
                              .findFirst()
                              .orElse(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = STYLE_NO_TITLE;
        int theme = R.style.AppDialogTheme;
        this.setStyle(style, theme);
        // Not cancelable, so back presses and outside touches do not close the dialog.
        this.setCancelable(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuRes = R.menu.dialog_new_comment;
        inflater.inflate(menuRes, menu);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.dialog_new_comment;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.cancellationSignal.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops queued results so none reach the dialog after its views are gone.
        this.handler.removeCallbacksAndMessages(null);

        this.avatar = null;
        this.progress = null;

        // Both watchers are removed from both inputs. The name field has both attached, while the
        // content field has only optionsMenuWatcher, and removing an unattached watcher is
        // harmless.
        Stream.of(this.authorNameWatcher, this.optionsMenuWatcher)
              .forEach((TextWatcher t) -> {
                  Stream.of(this.nameInput, this.contentInput)
                        .withoutNulls()
                        .forEach((EditText e) -> e.removeTextChangedListener(t));
              });
        // With the view references cleared, setSubmitting, invalidateOptionsMenu and
        // onAuthorNameChanged find null views and skip the view work.
        this.nameInput = null;
        this.contentInput = null;

        this.toolbar.setNavigationOnClickListener(null);
        this.toolbar.setOnMenuItemClickListener(null);
        this.toolbar = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onRevealAnimatorCreated(Animator a) {
        // Fade the background tint out alongside the reveal animation.
        Bundle arguments = this.getArguments();
        // The start tint comes from the arguments and defaults to 0 when the key is absent. The
        // end is fully transparent.
        @ColorInt int startColor = arguments.getInt("REVEAL_START_BACKGROUND_TINT");
        @ColorInt int endColor = 0x00000000;
        @NonNull int[] argbValues = { startColor, endColor };

        Animator anim;
        View decorView = this.getView();
        if (decorView == null) {
            anim = null;
        } else {
            // Animates between the two ARGB colours with a colour evaluator and hands each value
            // to BackgroundTintListener for the root view. When the view is already gone, no
            // animation runs.
            ValueAnimator rev = new ValueAnimator();
            rev.setIntValues(argbValues);
            rev.setEvaluator(ArgbEvaluatorCompat.getInstance());
            ValueAnimator.AnimatorUpdateListener listener = new BackgroundTintListener(decorView);
            rev.addUpdateListener(listener);
            anim = rev;
        }
        if (anim == null) {
            return;
        }

        // Copies the reveal's duration, delay and interpolator, so the fade starts, runs and ends
        // in step with the reveal.
        anim.setDuration(a.getDuration());
        anim.setStartDelay(a.getStartDelay());
        anim.setInterpolator(a.getInterpolator());
        anim.start();
    }

    public final void submitComment() {
        Context context = this.requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String authorNamePref = context.getString(R.string.preference_comments_author_name_key);
        // The name comes from preferences and not from the field; authorNameWatcher keeps the two
        // in step.
        String authorName = AppHelpers.trimOrNull(prefs.getString(authorNamePref, null));

        CharSequence body = AppHelpers.trimWhitespace(this.contentInput.getText());

        // True when the author name or the body is empty
        boolean missingCredentials = Stream.of(authorName, body)
                                           .anyMatch(TextUtils::isEmpty);
        if (missingCredentials) {
            return;
        }

        String authorEmailPref = context.getString(R.string.preference_comments_author_email_key);
        // The email is optional and reaches the task as null when unset or blank.
        String authorEmail = AppHelpers.trimOrNull(prefs.getString(authorEmailPref, null));

        Bundle arguments = this.getArguments();

        PlaylistCommentTask task = new PlaylistCommentTask(context, this.cancellationSignal);
        // The message code 0 matches the ordinal of CommentEvent.ON_COMMENT_SUBMITTED, the only
        // constant, which is the code removed in onSaveInstanceState.
        task.setCallback(this.handler, 0);
        PlaylistCommentTask.CommentPostParams params = new PlaylistCommentTask.CommentPostParams(arguments.getInt("EPISODE_ID"),
                                                                                                 authorName,
                                                                                                 authorEmail,
                                                                                                 body.toString());
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor, params);

        // Marked after the task is queued; this disables the inputs and the post item and shows
        // the progress bar.
        this.setSubmitting(true);
    }

    public final void onAuthorNameChanged(SharedPreferences prefs,
                                          SettingsFragment.PreferenceKey key) {
        switch (key) {
            // Only the author name key is acted on; any other known key falls through to the
            // default case.
            case COMMENT_AUTHOR_NAME: {
                Context context = this.requireContext();
                String preferenceKey = context.getString(R.string.preference_comments_author_name_key);
                String authorName = prefs.getString(preferenceKey, null);
                if (this.nameInput != null) {
                    CharSequence newText = AppHelpers.trimWhitespace(this.nameInput.getText());
                    // The field is reset only when its trimmed text differs from the stored value,
                    // so echoes of the field's own edits do not loop. Typing "Ann " stores "Ann",
                    // which compares equal, so the trailing space survives.
                    if (!AppHelpers.charSequencesEqual(newText, authorName)) {
                        this.nameInput.setText(authorName);
                    }
                    this.invalidateOptionsMenu();
                }

                if (this.avatar != null) {
                    ColorStateList nameColor;
                    ColorStateList iconColor;
                    if (!TextUtils.isEmpty(authorName)) {
                        nameColor = ColorStateList.valueOf(ColorUtils.colorForKey(authorName, ColorUtils.Palette.LIGHT));
                        iconColor = ColorStateList.valueOf(ColorUtils.colorForKey(authorName, ColorUtils.Palette.PRIMARY));
                    } else {
                        // With no name, the avatar falls back to the theme: index 0,
                        // colorButtonNormal, becomes the background tint and index 1,
                        // textColorPrimary, becomes the icon tint.
                        int[] attrs = { android.R.attr.colorButtonNormal, android.R.attr.textColorPrimary };
                        Context avatarContext = this.avatar.getContext();
                        TypedArray typedArray = avatarContext.obtainStyledAttributes(attrs);
                        try {
                            nameColor = typedArray.getColorStateList(0);
                            iconColor = typedArray.getColorStateList(1);
                        } finally {
                            // Recycled in finally, so the TypedArray is released even when reading
                            // a colour throws.
                            typedArray.recycle();
                        }
                    }

                    this.avatar.setImageTintList(iconColor);
                    this.avatar.setBackgroundTintList(nameColor);
                }
                break;
            }

            default: break;
        }
    }

    /**
     * The menu belongs to the toolbar and not to the activity, so it is refreshed by calling
     * onPrepareOptionsMenu directly. Nothing happens once the toolbar is cleared.
     */
    public final void invalidateOptionsMenu() {
        Toolbar toolbar = this.toolbar;
        Menu menu = (toolbar == null) ? null : toolbar.getMenu();
        if (menu != null) {
            this.onPrepareOptionsMenu(menu);
        }
    }

    public final void setSubmitting(boolean submitting) {
        // Repeated calls with the same value do nothing, so the progress animation is not
        // restarted.
        if (this.submitting != submitting) {
            this.submitting = submitting;

            this.invalidateOptionsMenu();

            Stream.of(this.nameInput, this.contentInput)
                  .withoutNulls()
                  .forEach((EditText e) -> e.setEnabled(!submitting));
            if (this.progress != null) {
                int visibility = submitting ? View.VISIBLE : View.GONE;
                ViewUtils.setVisibilityAnimated(this.progress, visibility, visibility == View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = this.requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is registered only while resumed, so changes made elsewhere in the meantime
        // are picked up by the replay in onResume.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        @IdRes int postMenuItem = R.id.action_post;

        boolean canSubmit = false;
        if (!this.submitting) {
            // Posting needs both a name and some content
            Stream<EditText> inputs = Stream.of(this.nameInput, this.contentInput)
                                            .withoutNulls();
            Iterator<Editable> texts = new ObjMap<>(inputs.iterator(), EditText::getText);
            Iterator<CharSequence> trimmedTexts = new ObjMap<>(texts, AppHelpers::trimWhitespace);
            boolean nameAndContentNonEmpty = true;
            // Stops at the first empty input. Inputs already cleared are skipped and do not count
            // as empty.
            while (trimmedTexts.hasNext()) {
                if (TextUtils.isEmpty(trimmedTexts.next())) {
                    nameAndContentNonEmpty = false;
                    break;
                }
            }
            canSubmit = nameAndContentNonEmpty;
        }

        // The menu must contain action_post, because findItem's result is used without a check.
        menu.findItem(postMenuItem)
            .setEnabled(canSubmit);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = this.requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Replays the author name key once, so the field and avatar match the stored name even if
        // it changed while the dialog was paused.
        Stream.of(SettingsFragment.PreferenceKey.COMMENT_AUTHOR_NAME)
              .forEach((SettingsFragment.PreferenceKey pk) -> this.onAuthorNameChanged(prefs, pk));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drops pending submit results so none is handled after the state has been saved.
        this.handler.removeMessages(CommentEvent.ON_COMMENT_SUBMITTED.ordinal());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A RevealLayoutListener is attached to the root view only when animateEntrance is false.
        if (!this.animateEntrance) {
            View.OnLayoutChangeListener listener = new RevealLayoutListener(this, view);
            view.addOnLayoutChangeListener(listener);
        }

        this.toolbar = ViewCompat.requireViewById(view, R.id.toolbar);
        this.avatar = ViewCompat.requireViewById(view, R.id.avatar);
        this.nameInput = ViewCompat.requireViewById(view, R.id.name);
        this.contentInput = ViewCompat.requireViewById(view, R.id.edit_text);
        this.progress = ViewCompat.requireViewById(view, R.id.progress);

        Context context = this.requireContext();
        View notice = ViewCompat.requireViewById(view, R.id.notice);

        ImageView noticeIcon = ViewCompat.requireViewById(notice, android.R.id.icon);
        noticeIcon.setImageResource(R.drawable.ic_info_outline_black_24dp);
        noticeIcon.setVisibility(View.VISIBLE);

        TextView noticeText = ViewCompat.requireViewById(notice, android.R.id.text1);
        // LinkMovementMethod is what routes taps on the notice to the ClickableSpans set below.
        MovementMethod linkMovement = LinkMovementMethod.getInstance();
        noticeText.setMovementMethod(linkMovement);

        CharSequence text = this.getText(R.string.notice_new_comment);
        SpannedString markup = new SpannedString(text);
        SpannableString spanned = new SpannableString(markup);
        // Each Annotation span in the notice string resource becomes a LinkSpan over the same
        // range, so the resource decides which words are links.
        Annotation[] annotations = markup.getSpans(0, markup.length(), Annotation.class);
        for (Annotation annotation : annotations) {
            int start = markup.getSpanStart(annotation);
            int end = markup.getSpanEnd(annotation);
            spanned.setSpan(new LinkSpan(this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        noticeText.setText(spanned);

        FragmentActivity activity = this.requireActivity();
        MenuInflater inflater = activity.getMenuInflater();
        // The menu is inflated into the toolbar's own menu, which is the menu
        // invalidateOptionsMenu refreshes.
        inflater.inflate(R.menu.dialog_new_comment, this.toolbar.getMenu());

        this.toolbar.setNavigationOnClickListener(new PostClickListener(this));
        this.toolbar.setOnMenuItemClickListener(new MenuPostListener(this));

        Stream.of(this.authorNameWatcher, this.optionsMenuWatcher)
              .forEach(this.nameInput::addTextChangedListener);

        // The AUTHOR_NAMES argument must be present. Suggestions are set up only when it has at
        // least one name, but the tokenizer is always set.
        String[] existingAuthorNames = this.getArguments().getStringArray("AUTHOR_NAMES");
        if (existingAuthorNames.length > 0) {
            AuthorNameAdapter adapter = new AuthorNameAdapter(context, existingAuthorNames);
            this.contentInput.setAdapter(adapter);
        }
        this.contentInput.setTokenizer(new SpaceTokenizer());

        // On a fresh start only, initial content is placed with the cursor at its end; after
        // recreation the field keeps its restored text.
        if (savedInstanceState == null) {
            CharSequence initialContent = this.getArguments().getCharSequence("INITIAL_CONTENT");
            if (!TextUtils.isEmpty(initialContent)) {
                this.contentInput.setText(initialContent);
                this.contentInput.setSelection(initialContent.length());
            }

            Window window = this.getDialog().getWindow();
            // Clearing these flags lets the dialog window take focus and receive the keyboard, and
            // the soft input mode then asks for it to be visible.
            int flagsToClear = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                               WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            window.clearFlags(flagsToClear);
            int softInputModeFlags = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            window.setSoftInputMode(softInputModeFlags);

            if (this.contentInput.requestFocus()) {
                InputMethodManager imm = ContextCompat.getSystemService(this.requireContext(), InputMethodManager.class);
                if (imm != null) {
                    int shouldShow = InputMethodManager.SHOW_IMPLICIT;
                    imm.showSoftInput(this.contentInput, shouldShow);
                }
            }
        }
        // Attached after any initial text is set, and the menu is refreshed by hand afterwards to
        // reflect that text.
        this.contentInput.addTextChangedListener(this.optionsMenuWatcher);
        this.invalidateOptionsMenu();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Context context = this.requireContext();
        // Preference strings are mapped to SettingsFragment.PreferenceKey values, and keys with no
        // match are ignored.
        SettingsFragment.PreferenceKey preferenceKey = SettingsFragment.PreferenceKey.findByKey(context, key);
        if (preferenceKey != null) {
            this.onAuthorNameChanged(prefs, preferenceKey);
        }
    }

    @Override
    public void onPositiveClick(MessageDialogFragment dialog) {
        String tag = dialog.getTag();
        // A positive click on the submit-error dialog retries with the current inputs.
        switch (tag) {
            case "COMMENT_SUBMITTED_ERROR":
                this.submitComment();
        }
    }

    @Override
    public void onNegativeClick(MessageDialogFragment dialog) {
        String tag = dialog.getTag();
        switch (tag) {
            case "COMMENT_SUBMITTED_ERROR":
                dialog.dismiss();
        }
    }

    @Override
    public void onNeutralClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNeutral(this, dialog);
    }

    /********************* INTERFACE **********************/
    public interface Callbacks {
        /**
         * Implemented by the parent fragment or the activity, found in onAttach; getProfileUri is
         * called by LinkSpan before the dialog dismisses.
         */
        void onCancel(NewCommentDialog dialog);

        Uri getProfileUri(NewCommentDialog dialog);

        void onLinkClicked(NewCommentDialog dialog, String link);
    }

    /**
     * The ordinal of its single constant, 0, is the handler message code the dialog removes.
     */
    public enum CommentEvent {

        ON_COMMENT_SUBMITTED;

    }
}
