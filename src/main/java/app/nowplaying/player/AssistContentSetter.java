/*
 * Consumer that forwards one shared AssistContent to each FragmentCallbacks it receives. Several
 * callbacks can then fill the same assist data in turn.
 */
package app.nowplaying.player;

import android.app.assist.AssistContent;

import app.media.FragmentCallbacks;

import com.annimon.stream.function.Consumer;

public final class AssistContentSetter implements Consumer {

    public final AssistContent assistContent;

    public AssistContentSetter(AssistContent assistContent) {
        this.assistContent = assistContent;
    }

    @Override
    public final void accept(Object t) {
        ((FragmentCallbacks) t).onProvideAssistContent(this.assistContent);
    }
}
