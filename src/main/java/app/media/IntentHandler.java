package app.media;

import android.content.Intent;

/**
 * Lets a component receive an Intent and answer with a boolean result.
 */
public interface IntentHandler {

    boolean handleIntent(Intent intent);

}
