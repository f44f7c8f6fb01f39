package app.ui.listeners;

import android.app.assist.AssistContent;

import app.media.FragmentCallbacks;

public final class AssistContentApplier implements w1.f_2 {

    public final AssistContent content;

    /**
     * Hands the same AssistContent to each callbacks object; the argument must be a
     * FragmentCallbacks.
     */
    public @Override void a(Object callbacks /*FragmentCallbacks*/) {
        ((FragmentCallbacks) callbacks).onProvideAssistContent(content);
    }

    public AssistContentApplier(AssistContent content) {
        this.content = content;
    }
}
