package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric binds no service by itself. This creates the app's PlayerMediaBrowserService and
 * hands its binder to the media browser that MainActivity connects on start.
 */
public final class MediaServiceBinding {

    private MediaServiceBinding() {
    }

    public static PlayerMediaBrowserService bind() {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName component = new ComponentName(app, PlayerMediaBrowserService.class);
        final Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        final PlayerMediaBrowserService service =
                Robolectric.buildService(PlayerMediaBrowserService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }
}
