/*
 * Builds the urls of the selector files for the episode and show pages; both differ only in one
 * path segment.
 */
package app.config;

import com.dalrato.wfmu.app.WFMUApplication;

import okhttp3.HttpUrl;

/**
 * Where the selectors for the episode and show web pages are published, on the developer's asset
 * host (assets/woofmoo/episode/selectors.json and assets/woofmoo/show/selectors.json).
 */
public final class SelectorsConfig {

    public static HttpUrl.Builder episodeConfigUrlBuilder() {
        return configUrlBuilder("episode");
    }

    public static HttpUrl.Builder showConfigUrlBuilder() {
        return configUrlBuilder("show");
    }

    private static HttpUrl.Builder configUrlBuilder(String page) {
        // The segments are appended to an open builder, so a caller may add more parts or query
        // parameters before building.
        final HttpUrl.Builder builder = WFMUApplication.newDeveloperUrlBuilder();
        builder.addPathSegment("assets");
        builder.addPathSegment("woofmoo");
        builder.addPathSegment(page);
        builder.addPathSegment("selectors.json");
        return builder;
    }
}
