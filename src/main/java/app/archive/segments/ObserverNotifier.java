package app.archive.segments;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

public final class ObserverNotifier implements w1.f_2 {
   public final ContentResolver resolver;
   public final ContentObserver observer;

   public ObserverNotifier(ContentResolver resolver, ContentObserver observer) {
      this.resolver = resolver;
      this.observer = observer;
   }

   @Override
   public final void a(Object uri) {
      this.resolver.notifyChange((Uri)uri, this.observer);
   }
}
