/*
 * Keeps SessionMapper values keyed by ArticleParams and an atomic slot holding one ArticleParams.
 * It also provides a shared placeholder mapper built from Object classes and a single
 * EpisodeAdapter.
 */
package registry;

import cachekey.ArticleParams;

import collection.SimpleMap;

import loadpath.EpisodeAdapter;
import loadpath.SessionMapper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import transcode.Options;

public class LoaderRegistry {

    /**
     * Static, so one instance is shared by every LoaderRegistry; its adapter has all-Object types,
     * an empty list, new Options and a null last argument.
     */
    public static final SessionMapper<?, ?, ?> EMPTY_LOADER =
            new SessionMapper<>(
                    Object.class,
                    Object.class,
                    Object.class,
                    Collections.singletonList(
                            new EpisodeAdapter<>(
                                    Object.class,
                                    Object.class,
                                    Object.class,
                                    Collections.emptyList(),
                                    new Options<>(),
                                    null)),
                    null);

    public final SimpleMap<ArticleParams, SessionMapper<?, ?, ?>> loaders = new SimpleMap<>();
    public final AtomicReference<ArticleParams> currentKey = new AtomicReference<>();

}
