/*
 * Passes the same AssistContent to each fragment callback it is applied to, so that a stream of
 * callbacks can all fill in one assist content object.
 */
package app.ui.listeners;

import android.app.assist.AssistContent;

import app.media.FragmentCallbacks;
import com.annimon.stream.function.Consumer;

public final class AssistContentApplier implements Consumer {

    public final AssistContent content;

    public @Override void accept(Object callbacks /*FragmentCallbacks*/) {
        ((FragmentCallbacks) callbacks).onProvideAssistContent(content);
    }

    public AssistContentApplier(AssistContent content) {
        this.content = content;
    }
}
