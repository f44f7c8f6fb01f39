package app.media;

import android.app.assist.AssistContent;
import android.os.Bundle;

/**
 * Static dispatch helpers for FragmentCallbacks; both bodies are empty, so calling them has no
 * effect.
 */
public final class FragmentCallbacksKt {

    public static void dispatchCreate(FragmentCallbacks $self,
            Bundle savedInstanceState) {}

    public static void dispatchProvideAssistContent(FragmentCallbacks $self,
            AssistContent outContent) {}

}
