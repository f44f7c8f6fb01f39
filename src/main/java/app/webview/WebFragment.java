/*
 * Shows a WebView inside the layout's container, with a progress bar beside it.
 * onUserVisibleHintChanged builds the WebView on the first visible call, whether from
 * onViewCreated or later. It then either loads the argument URI or inline data, or restores a
 * saved snapshot. onDestroyView snapshots the page into webViewState, and onSaveInstanceState
 * persists it under WEB_VIEW for the next view or instance. Navigation decisions and page-finish
 * events go to a WebFragmentListener taken from the parent fragment or activity.
 */
package app.webview;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog2.HomePagesLoader;
import app.util.AppHelpers;
import app.util2.ViewUtils;

import com.einzelcode.woofmoo.R;

import java.util.Objects;

import com.google.android.exoplayer2.util.Util;

import androidx.core.view.ViewCompat;

import com.annimon.stream.Stream;

/**
 * Hosts a WebView that is created lazily, configured from keys read from getArguments(), and loaded once per
 * view lifetime.
 */
public class WebFragment extends HomePagesLoader {
    /**
     * The two should-override methods return true when the host handles the URL itself, which
     * stops the WebView from loading it.
     */
    public interface WebFragmentListener {
        boolean shouldOverrideUrl(
                @NonNull WebFragment fragment, @NonNull WebView view, @NonNull String url, boolean fromHttpReferrer);
        boolean shouldOverrideRequest(
                @NonNull WebFragment fragment, @NonNull WebView view, @NonNull WebResourceRequest request);
        void onPageFinished(@NonNull WebFragment fragment, @NonNull WebView view, @NonNull String url);
    }

    /**
     * Set in onAttach and cleared in onDetach. Every callback checks it for null.
     */
    @Nullable public WebFragmentListener listener;

    /**
     * Snapshot waiting to be restored. It is filled by onDestroyView or onViewCreated, and cleared
     * after restore and in onDestroy.
     */
    @Nullable public Bundle webViewState;
    @Nullable public WebView webView;

    /**
     * Becomes true on the first onPageFinished of a view. It is reported inverted to the listener
     * as fromHttpReferrer.
     */
    public boolean pageFinished;
    /**
     * Guards against issuing the load twice within one view.
     */
    public boolean urlLoaded;

    @Nullable public FrameLayout container;
    @Nullable public ProgressBar progressBar;

    public final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            WebFragment.this.onPageLoaded(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final WebFragmentListener listener = WebFragment.this.listener;
            // With no listener this returns false, so the WebView loads the request normally.
            return listener != null && listener.shouldOverrideRequest(WebFragment.this, view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            final WebFragmentListener listener = WebFragment.this.listener;
            // fromHttpReferrer is true only until the first page finishes; pageFinished is cleared
            // again in onDestroyView.
            return listener != null &&
                    listener.shouldOverrideUrl(WebFragment.this, view, url, !pageFinished);
        }

    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // First of the candidates that implements the listener, if any
        listener = (WebFragmentListener) Stream.of(getParentFragment(), getActivity()).select(WebFragmentListener.class).findFirst().orElse(null);
    }

    @Override
    public void onUserVisibleHintChanged(final boolean isActiveFragment) {
        if (urlLoaded || (!isActiveFragment)) {
            // Already loaded. Or...
            return;
        }

        // True only for a fresh load. After a view rebuild, webViewState holds the onDestroyView
        // snapshot, so this is false and the new WebView restores it without reloading.
        final boolean isStartLoading = webView == null && webViewState == null;
        // URL will be loaded, therefore expecting a `onPageFinished()` callback...

        final WebView targetWebView;
        if (webView == null) {
            // No container exists before onViewCreated or after onDestroyView, so nothing is built
            // or loaded then.
            if (container == null) {
                targetWebView = null;
            } else {
                final Context context = container.getContext();

                WebView result;
                try {
                    result = new WebView(context);
                } catch (final Resources.NotFoundException ex) {
                    // Only a Resources.NotFoundException from the fragment's context triggers a
                    // retry with the application context.
                    result = new WebView(context.getApplicationContext());
                }

                result.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Index 0 places the WebView behind any views already in the container.
                container.addView(result, 0);
                webView = result;

                // Long clicks stay enabled unless the argument is explicitly false. When it is
                // false, they are also swallowed by the listener and give no haptic feedback.
                if (!getArguments().getBoolean("LONG_CLICKABLE", true)) {
                    webView.setLongClickable(false);
                    webView.setOnLongClickListener(ConsumeLongClickListener.INSTANCE);
                    webView.setHapticFeedbackEnabled(false);
                }

                // The background is changed only when the helper returns a non-null color.
                final Integer backgroundColor =
                        AppHelpers.getBundleIntegerOr(getArguments(), "BACKGROUND_COLOR", null);
                if (backgroundColor != null) {
                    webView.setBackgroundColor(backgroundColor);
                }

                webView.setWebViewClient(webViewClient);

                final String webViewJavaScriptInterfaceName =
                        getArguments().getString("JAVASCRIPT_INTERFACE_NAME");
                if (webViewJavaScriptInterfaceName != null) {
                    // Exposes this fragment to page scripts under the given name. Without the
                    // argument, nothing is exposed.
                    webView.addJavascriptInterface(WebFragment.this, webViewJavaScriptInterfaceName);
                }

                final WebSettings settings = webView.getSettings();
                // JavaScript stays off unless ENABLE_JAVASCRIPT is true.
                settings.setJavaScriptEnabled(
                        getArguments().getBoolean("ENABLE_JAVASCRIPT", false));
                final String appLabel = AppHelpers.getAppLabel(context).toString();
                // ExoPlayer's helper builds the agent string with the app label as its name part.
                settings.setUserAgentString(Util.getUserAgent(context, appLabel));

                // Saved state is applied once and dropped, so it is never restored twice or saved
                // again by onSaveInstanceState.
                if (webViewState != null) {
                    webView.restoreState(webViewState);
                    webViewState = null;
                }

                targetWebView = webView;
            }
        } else {
            targetWebView = webView;
        }

        // Reached with a WebView but no fresh load when state was restored, so the restored page
        // is kept.
        if (targetWebView == null || (!isStartLoading)) {
            return;
        }

        // A URI argument takes priority. Otherwise DATA is loaded with the optional base and
        // history URIs, MIME_TYPE and ENCODING, and absent URIs are passed as null.
        final Uri loadUri = getArguments().getParcelable("URI");
        if (loadUri != null) {
            targetWebView.loadUrl(loadUri.toString());
        } else {
            final String HTML = getArguments().getString("DATA");
            final Uri BASE_URL = getArguments().getParcelable("BASE_URI");
            final Uri HISTORY_URL = getArguments().getParcelable("HISTORY_URI");

            targetWebView.loadDataWithBaseURL(
                    Objects.toString(BASE_URL, null),
                    HTML,
                    getArguments().getString("MIME_TYPE"),
                    getArguments().getString("ENCODING"),
                    HISTORY_URL == null ? null : HISTORY_URL.toString());
        }

        // Set once the load is issued, not when it finishes; onDestroyView clears it.
        urlLoaded = true;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflates without attaching. The layout must contain the container and progress_bar ids
        // that onViewCreated requires.
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending snapshot, so it is not held once the fragment is gone.
        webViewState = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Snapshots the page before the view reference is dropped, so onUserVisibleHintChanged can restore it into a new
        // WebView.
        if (webView != null) {
            final Bundle SAVED_STATE = new Bundle();
            webView.saveState(SAVED_STATE);
            webViewState = SAVED_STATE;
        }

        // Resets per-view state so the next view loads or restores from scratch.
        urlLoaded = false;
        pageFinished = false;
        webView = null;
        container = null;
        progressBar = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks to a host the fragment no longer belongs to.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // A pending snapshot takes priority over the live WebView.
        Bundle savedState = webViewState;

        if (savedState == null) {
            if (webView != null) {
                // Only save if URL has been loaded explicitly
                if (urlLoaded) {
                    savedState = new Bundle();
                    webView.saveState(savedState);
                }
            }
        }

        if (savedState != null) {
            outState.putBundle("WEB_VIEW", savedState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A saved instance state replaces webViewState, and leaves it null if WEB_VIEW is absent.
        // Without one, the snapshot from onDestroyView is kept.
        webViewState = savedInstanceState == null ? webViewState :
                savedInstanceState.getBundle("WEB_VIEW");

        // Both views must exist, or requireViewById throws.
        container = (FrameLayout) ViewCompat.requireViewById(view, R.id.container);
        progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar);

        container.setFitsSystemWindows(getArguments().getBoolean(
                "FITS_SYSTEM_WINDOWS", false));
        container.setClipToPadding(getArguments().getBoolean("CLIP_TO_PADDING", true));

        // Builds and loads at once when already the visible page. Otherwise it waits for
        // onUserVisibleHintChanged(true).
        if (getUserVisibleHint()) {
            onUserVisibleHintChanged(true);
        }
    }

    public void onPageLoaded(final WebView view, final String url) {
        // From now on, shouldOverrideUrlLoading passes fromHttpReferrer as false.
        pageFinished = true;

        final WebFragmentListener listener = this.listener;
        if (listener != null) {
            listener.onPageFinished(this, view, url);
        }
    }

    /**
     * Sets the visibility of the progress bar.
     */
    public void setProgressVisible(final boolean value) {
        // No-op once the view is destroyed, since onDestroyView clears progressBar.
        if (progressBar != null) {
            // Passes VISIBLE for true and GONE for false, along with the flag itself.
            ViewUtils.setVisibilityAnimated(progressBar, value ? View.VISIBLE : View.GONE, value);
        }
    }
}
