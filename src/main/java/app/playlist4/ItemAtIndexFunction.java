package app.playlist4;

public final class ItemAtIndexFunction implements w1.o_2 {
    
    public final PlaylistFragment model;
    
    public ItemAtIndexFunction(final PlaylistFragment model) {
        this.model = model;
    }
    
    @Override
    public Object a(final int index) {
        // Looks the item up through the adapter's i0 by list index.
        return model.adapter.i0(index);
    }
    
}
