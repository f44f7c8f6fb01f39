/*
 * Puts CommentsFragment in a bare FragmentActivity, reads an archived episode's comments from the
 * stub server, then posts a comment through NewCommentDialog and reloads until the new row is
 * drawn. The author name is stored in the default shared preferences before the dialog opens, and
 * it is the name the new row is matched on. commentRow is public and static, so other tests can
 * find drawn comment rows with it.
 */
package app.comments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;
import com.google.firebase.FirebaseApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.comment2.NewCommentDialog;
import app.feed2.CommentsParser;
import stubs.StubServers;

/**
 * An archived episode's comments, and a comment posted through the new-comment dialog
 * (an empty one is refused) that is then listed, against the station's stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCommentsTest {

    /**
     * The same id goes into the comments request URI and into the dialog's EPISODE_ID argument, so
     * the posted comment belongs to the list on screen.
     */
    private static final int EPISODE_ID = 6101;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.station();
    }

    @Test
    public void readCommentsAndPostOne() throws Exception {
        StubServers.online();
        // On a device the manifest's FirebaseInitProvider sets up the Firebase app (the post's device
        // id comes from it); Robolectric runs no provider at start.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // A plain FragmentActivity is enough here; the fragment is added to it by hand below.
        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            final FragmentActivity activity = controller.get();

            final Bundle args = new Bundle(2);
            // The fragment gets the URI of this episode's comments request under the URI key.
            args.putParcelable("URI", Uri.parse(CommentsParser.buildShowCommentsRequest(EPISODE_ID).build().toString()));
            args.putBoolean("ONGOING", false);
            final CommentsFragment comments = new CommentsFragment();
            comments.setArguments(args);
            // commitNow attaches the fragment synchronously, so it is already added when the
            // visible hint is set on the next line.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, comments).commitNow();
            // Nothing else in this activity sets the hint, so it is set by hand.
            comments.setUserVisibleHint(true);
            StubServers.waitFor("the comments", () -> commentRow(comments, "Pat", "Who sang the sunrise song?") != null);

            // commit() writes synchronously, unlike apply(), so the author name is stored before
            // the dialog is shown.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(activity.getString(R.string.preference_comments_author_name_key), "Test Listener")
                    .commit();
            final Bundle dialogArgs = new Bundle(3);
            dialogArgs.putInt("EPISODE_ID", EPISODE_ID);
            dialogArgs.putInt("REVEAL_START_BACKGROUND_TINT", 0);
            dialogArgs.putStringArray("AUTHOR_NAMES", new String[0]);
            final NewCommentDialog dialog = new NewCommentDialog();
            dialog.setArguments(dialogArgs);
            dialog.show(activity.getSupportFragmentManager(), "NEW_COMMENT");
            // contentInput is assigned once the dialog's view exists, so a non-null value means
            // the dialog is ready for input.
            StubServers.waitFor("the dialog", () -> dialog.contentInput != null);

            // An empty comment is not sent.
            dialog.contentInput.setText("   ");
            // Whitespace alone counts as empty: submitting stays false.
            dialog.submitComment();
            assertFalse(dialog.submitting);

            dialog.contentInput.setText("Hello from the archive test");
            dialog.submitComment();
            assertTrue(dialog.submitting);

            // The post takes two requests; the dialog closes after the first.
            StubServers.waitFor("the post", () -> !dialog.isAdded());
            // Up to three reloads (attempts 0, 1 and 2). An AssertionError from a failed wait is
            // caught and the list reloaded, and only the third one is rethrown.
            for (int attempt = 0; ; attempt++) {
                comments.reloadComments(true, false);
                try {
                    // The list keeps the oldest comments first: the new one is at its end.
                    StubServers.waitFor("the posted comment", () -> {
                        // Scrolls by one list height on every check, because commentRow sees only
                        // drawn children and the new comment is at the end.
                        comments.commentsList.scrollBy(0, comments.commentsList.getHeight());
                        return commentRow(comments, "Test Listener", "Hello from the archive test") != null;
                    });
                    break;
                } catch (AssertionError e) {
                    if (attempt == 2) {
                        throw e;
                    }
                }
            }
        }
    }

    /** The drawn row of a comment in the list, or null while the list draws none. */
    public static View commentRow(CommentsBaseFragment fragment, String author, String content) {
        // commentsList is null before the fragment's view exists; the loop condition then ends at
        // once and the method returns null.
        final RecyclerView list = fragment.commentsList;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            final RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // The holder must be a comment row, and both the author and the content must match
            // exactly.
            if (holder instanceof CommentItem.CommentViewHolder
                    && author.contentEquals(((CommentItem.CommentViewHolder) holder).authorView.getText())
                    && content.contentEquals(((CommentItem.CommentViewHolder) holder).commentView.getText())) {
                return holder.itemView;
            }
        }
        return null;
    }
}
