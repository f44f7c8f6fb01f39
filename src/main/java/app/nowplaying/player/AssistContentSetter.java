package app.nowplaying.player;

import android.app.assist.AssistContent;

import app.media.FragmentCallbacks;

import util.function.f_2;

/**
 * Hands one shared AssistContent to each FragmentCallbacks it is applied to.
 */
public final class AssistContentSetter implements f_2 {

    public final AssistContent assistContent;

    public AssistContentSetter(AssistContent assistContent) {
        this.assistContent = assistContent;
    }

    @Override
    public final void a(Object t) {
        ((FragmentCallbacks) t).onProvideAssistContent(this.assistContent);
    }
}
