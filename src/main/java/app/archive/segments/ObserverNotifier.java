/*
 * Reports a change at each URI it receives through the held resolver. The held observer is passed
 * as the originator, so it is notified only if it accepts self-change notifications.
 */
package app.archive.segments;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import com.annimon.stream.function.Consumer;

public final class ObserverNotifier implements Consumer {
   public final ContentResolver resolver;
   public final ContentObserver observer;

   public ObserverNotifier(ContentResolver resolver, ContentObserver observer) {
      this.resolver = resolver;
      this.observer = observer;
   }

   @Override
   public final void accept(Object uri) {
      this.resolver.notifyChange((Uri)uri, this.observer);
   }
}
