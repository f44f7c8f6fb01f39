/*
 * Detaches the owning fragment's layoutChangeListener from each ImageView it receives; any other
 * input type makes the cast throw.
 */
package app.comment;

import android.widget.ImageView;

import com.annimon.stream.function.Consumer;

public final class LayoutListenerRemover implements Consumer {
    public final ExpandedPlayerCommentsFragment owner;
    
    public LayoutListenerRemover(ExpandedPlayerCommentsFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void accept(Object thumb) {
        ((ImageView) thumb).removeOnLayoutChangeListener(owner.layoutChangeListener);
    }
}
