package cast;

import com.google.android.gms.cast.framework.media.ImagePicker;

/**
 * The image picker of the cast media options: the notification and lock screen take the first
 * image of an item's metadata, the library's choice.
 */
public final class MediaBinderProvider extends ImagePicker {
}
