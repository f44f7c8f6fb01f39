/*
 * Maps an item to its image URI, else its embed URI, else the item itself, so the result is never
 * null for a non-null item; for example, an item with only an embed URI maps to that URI.
 */
package app.carousel;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

public final class FirstUriMapper implements Function<CarouselAdapter.CarouselItem, Object> {
    public static final FirstUriMapper INSTANCE = new FirstUriMapper();

    @Override
    public Object apply(final CarouselAdapter.CarouselItem carouselItem) {
        Object obj = Stream.of(carouselItem.imageUri, carouselItem.embedUri)
                .withoutNulls()
                .findFirst()
                .select(Object.class)
                .orElse(null);
        return obj != null ? obj : carouselItem;
    }
}
