/*
 * Groups Handler2 entries under string keys and answers which resource classes can be produced
 * from a given data class. getHandlers creates a key's list on first use and records the key in
 * first-seen order. findHandlers walks the keys in that order and collects each matching handler's
 * resource class once.
 */
package registry;

import codec.Transcoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerRegistry {

  public final List<String> keys = new ArrayList<>();
  public final Map<String, List<Handler2<?, ?>>> handlers = new HashMap<>();

  public final synchronized List<Handler2<?, ?>> getHandlers(String key) {
    // keys keeps first-seen order, which is the order findHandlers searches; the contains check
    // stores each key only once.
    if (!keys.contains(key)) {
      keys.add(key);
    }
    List<Handler2<?, ?>> currentHandlers = handlers.get(key);
    if (currentHandlers == null) {
      currentHandlers = new ArrayList<>();
      handlers.put(key, currentHandlers);
    }

    // Returns the stored list itself, so handlers added to it by callers are seen by findHandlers.
    return currentHandlers;
  }

  @SuppressWarnings("unchecked")
  public synchronized <T, R> List<Class<R>> findHandlers(
          Class<T> dataClass, Class<R> resourceClass) {
    List<Class<R>> handlers = new ArrayList<>();
    for (String key : keys) {
      List<Handler2<?, ?>> currentHandlers = this.handlers.get(key);
      if (currentHandlers == null) {
        continue;
      }
      for (Handler2<?, ?> handler : currentHandlers) {
        // Results are deduplicated by resource class, so two handlers producing the same class
        // give one entry, placed where it was first found.
        if (handler.matches(dataClass, resourceClass) && !handlers.contains(handler.resourceClass)) {
          handlers.add((Class<R>) handler.resourceClass);
        }
      }
    }

    return handlers;
  }

  public static class Handler2<T, R> {
    public final Class<T> dataClass;
    public final Class<R> resourceClass;
    public final Transcoder<T, R> encoder;

    public Handler2(Class<T> dataClass, Class<R> resourceClass, Transcoder<T, R> encoder) {
      this.dataClass = dataClass;
      this.resourceClass = resourceClass;
      this.encoder = encoder;
    }

    /**
     * Example: a handler from Object to String matches a query for (Integer, CharSequence), since
     * Object accepts Integer and a String is a CharSequence.
     */
    public boolean matches(Class<?> dataClass, Class<?> resourceClass) {
      return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
    }
  }
}
