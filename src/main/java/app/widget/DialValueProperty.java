/*
 * Exposes one dial value override, chosen by id, as an Integer property for animators. Reading
 * returns the clamped override. Writing stores a clamped value and refreshes the matching drawable
 * levels.
 */
package app.widget;

import android.util.Property;

import com.dalrato.wfmu.widget.DialControl;

public class DialValueProperty extends Property<DialControl,Integer> {
    public final int propertyId;

    public DialValueProperty(DialControl control, Class<Integer> type, String name, int propertyId) {
        super(type, name);
        this.propertyId = propertyId;
    }

    @Override
    public Integer get(DialControl control) {
        return control.clampedOverride(propertyId);
    }

    @Override
    public void set(DialControl control, Integer value) {
        final int id = propertyId;
        // Clamps to [minValue, maxValue]; with a range of 0..100, a value of 130 becomes 100.
        final int newValue = Math.max(control.minValue, Math.min(control.maxValue, value));
        final int valueIdx = control.valueOverrides.indexOfKey(id);

        // When the override already holds the same value, the method skips the store, the level
        // update and the redraw.
        if (valueIdx < 0 || newValue != control.valueOverrides.valueAt(valueIdx)) {
            control.valueOverrides.put(id, newValue);
            boolean dirty;
            // The progress id also refreshes the secondary progress level; invalidate runs only if
            // some level actually changed.
            if (id == android.R.id.progress) {
                dirty = control.updateDrawableLevels(android.R.id.progress,
                        android.R.id.secondaryProgress);
            } else {
                dirty = control.updateDrawableLevels(id);
            }
            if (dirty) {
                control.invalidate();
            }
        }
    }
}
