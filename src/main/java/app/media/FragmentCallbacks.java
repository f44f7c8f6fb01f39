package app.media;

import android.app.assist.AssistContent;
import android.os.Bundle;

/**
 * Callbacks for saving fragment state into a Bundle and for filling in AssistContent.
 */
public interface FragmentCallbacks {

    void onSaveState(Bundle $this$dispatchCreate);

    void onProvideAssistContent(AssistContent $this$dispatchProvideAssistContent);

}
