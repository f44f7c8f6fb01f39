/*
 * Shows a Twitter profile timeline inside the web fragment. onCreate writes a fixed HTML page into
 * the cache directory once. The page's script expects this fragment under the name android and
 * calls getScreenName and getUserId to build the profile link, using the screen name or, without
 * one, the user id. The platform's widget script then turns that link into an embedded timeline.
 * Both values come from the fragment arguments, which must be set before the page runs.
 */
package app.twitter;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.webview.WebFragment;

/**
 * A Twitter profile as a home page. The WebView shows a local page, twitter_profile.html in
 * {@link #pageDir}, which reads the profile from this fragment through its JavaScript interface
 * and embeds the profile's timeline.
 */
public class TwitterProfileFragment extends WebFragment {
    /**
     * Where the local profile page is kept, in the application's cache.
     */
    public static final File pageDir = new File(WFMUApplication.instance.getCacheDir(), "twitter");

    /**
     * With no screen name the page links by user id, which is -1 when that argument is missing.
     */
    public static final String PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>\n"
            + "<body><a id=\"profile\" class=\"twitter-timeline\"></a>\n"
            + "<script>\n"
            + "var screenName = android.getScreenName();\n"
            + "var userId = android.getUserId();\n"
            + "var profile = document.getElementById('profile');\n"
            + "profile.href = screenName ? 'https://twitter.com/' + screenName : 'https://twitter.com/intent/user?user_id=' + userId;\n"
            + "profile.textContent = screenName ? '@' + screenName : profile.href;\n"
            + "</script>\n"
            + "<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>\n"
            + "</body></html>\n";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page is the same for every profile, so it is written once.
        final File page = new File(pageDir, "twitter_profile.html");
        // Written only while absent, so a cached page is reused, and only when the directory
        // exists or can be created.
        if (!page.exists() && (pageDir.isDirectory() || pageDir.mkdirs())) {
            try (OutputStream out = new FileOutputStream(page)) {
                out.write(PAGE.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The WebView shows its own error page.
            }
        }
    }

    @JavascriptInterface
    public String getScreenName() {
        // Null when the argument is missing, which makes the page fall back to the user id.
        return getArguments().getString("SCREEN_NAME");
    }

    /**
     * -1 when the profile has no user id.
     */
    @JavascriptInterface
    public int getUserId() {
        return getArguments().getInt("USER_ID", -1);
    }
}
