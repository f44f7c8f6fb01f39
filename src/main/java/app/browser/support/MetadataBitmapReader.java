/*
 * Looks up a bitmap by key in the bundle of the metadata captured at construction.
 */
package app.browser.support;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;

import com.annimon.stream.function.Function;

public final class MetadataBitmapReader implements Function
{
    public final MediaMetadataCompat metadata;

    public MetadataBitmapReader(MediaMetadataCompat compat)
    {
        metadata = compat;
    }

    @Override
    public Object apply(Object o)
    {
        final String key = (String) o;
        Bitmap bitmap = null;
        try
        {
            // Any exception here, such as a ClassCastException when the entry holds another type,
            // is swallowed and gives null, as an absent key does.
            bitmap = (Bitmap) metadata.getBundle().getParcelable(key);
        }
        catch (Exception ignored) {}
        return bitmap;
    }
}
