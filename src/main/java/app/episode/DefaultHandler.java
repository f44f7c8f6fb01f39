/*
 * Stateless singleton implementation of the art URI callback that declares no methods of its own.
 */
package app.episode;

public final class DefaultHandler implements MediaSessionCallback.ArtUpdateTask.ArtUriCallback {
   public static final DefaultHandler INSTANCE = new DefaultHandler();

   public DefaultHandler() {
   }
}
