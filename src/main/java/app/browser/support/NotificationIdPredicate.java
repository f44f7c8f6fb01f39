/*
 * A predicate that picks out the status bar notifications whose id equals the one captured at
 * construction.
 */
package app.browser.support;

import android.service.notification.StatusBarNotification;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.annimon.stream.function.Predicate;

public final class NotificationIdPredicate implements Predicate
{
    public final int notificationId;

    public NotificationIdPredicate(int notificationId)
    {
        this.notificationId = notificationId;
    }

    @Override
    public boolean test(Object o)
    {
        final StatusBarNotification notification = (StatusBarNotification) o;
        final String tag = PlayerMediaBrowserService.TAG;
        // Only the id is compared and the notification tag is ignored, so notifications that share
        // an id but have different tags all match.
        return notification.getId() == notificationId;
    }
}
