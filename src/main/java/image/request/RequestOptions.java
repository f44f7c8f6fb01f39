/*
 * Request options; diskCacheStrategy returns a new instance with the given cache strategy applied.
 */
package image.request;

import cache.CacheStrategy;

public class RequestOptions extends BaseRequestOptions<RequestOptions> {
	public static RequestOptions cached;

	public static RequestOptions diskCacheStrategy(CacheStrategy cacheStrategy) {
		return new RequestOptions().applyCacheStrategy(cacheStrategy);
	}
}
