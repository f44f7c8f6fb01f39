package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class ItemAtIndexFunction implements IntFunction {
    
    public final PlaylistFragment model;
    
    public ItemAtIndexFunction(final PlaylistFragment model) {
        this.model = model;
    }
    
    @Override
    public Object apply(final int index) {
        // Looks the item up through the adapter's getItem by list index.
        return model.adapter.getItem(index);
    }
    
}
