/*
 * Receives a font that may load asynchronously and applies it to the title and DJ names views of
 * the holder captured at bind time; a failed load leaves the current typeface in place.
 */
package schedule.ui;

import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;

public class SlotTypefaceCallback extends ResourcesCompat.FontCallback {
  public final SlotItem.SlotViewHolder holder;
  
  public SlotTypefaceCallback(SlotItem item, SlotItem.SlotViewHolder holder) {
    this.holder = holder;
  }
  
  @Override public void onFontRetrieved(Typeface typeface) {
    holder.title.setTypeface(typeface);
    holder.djNames.setTypeface(typeface);
  }
  
  @Override public void onFontRetrievalFailed(int i) {
    // no-op
  }
}
