/*
 * Maps ArticleParams keys to lists of classes, next to an atomic slot holding one ArticleParams.
 */
package registry;

import cachekey.ArticleParams;

import collection.SimpleMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ModelRegistry {
    public final AtomicReference<ArticleParams> currentKey = new AtomicReference<>();
    public final SimpleMap<ArticleParams, List<Class<?>>> classesByKey = new SimpleMap<>();
}
