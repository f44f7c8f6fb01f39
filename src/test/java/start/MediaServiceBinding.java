/*
 * Holds the controller of the service that bind built in a static field, so that unbind can
 * destroy that service later. bind has to run before the activity's media browser connects,
 * because the binder it registers is what the connection resolves to.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric binds no service by itself. This creates the app's PlayerMediaBrowserService and
 * hands its binder to the media browser that MainActivity connects on start. A test destroys it
 * with {@link #unbind()} before its end, so that its player and session do not outlive the test.
 */
public final class MediaServiceBinding {

    /**
     * Null before any bind and after each unbind, so a repeated unbind does nothing.
     */
    private static ServiceController<PlayerMediaBrowserService> bound;

    private MediaServiceBinding() {
    }

    public static PlayerMediaBrowserService bind() {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName component = new ComponentName(app, PlayerMediaBrowserService.class);
        final Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        // The service is created only, and it is built with the same interface intent that is used
        // to register its binder.
        bound = Robolectric.buildService(PlayerMediaBrowserService.class, intent).create();
        final PlayerMediaBrowserService service = bound.get();
        // Any bindService with this action and component now returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }

    /**
     * Destroys the bound service, then the activity (if any): the service goes first, while the
     * activity still takes its last session updates.
     */
    public static void unbind(ActivityController<?> activity) {
        unbind();
        // Drains the main looper so that what the service posted while it was destroyed reaches
        // the activity before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity != null) {
            activity.pause().stop().destroy();
        }
    }

    /** Destroys the service the last bind created, if this test created it (a later test runs in a new application). */
    public static void unbind() {
        final ServiceController<PlayerMediaBrowserService> controller = bound;
        // The field is cleared before destroying, so a second call cannot destroy the same service
        // again.
        bound = null;
        // A controller from an earlier test belongs to an older application and is skipped.
        if (controller != null && controller.get().getApplication() == RuntimeEnvironment.getApplication()) {
            controller.destroy();
        }
    }
}
