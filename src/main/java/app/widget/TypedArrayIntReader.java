/*
 * Reads the integer attribute at each index of a TypedArray, falling back to 0 when that attribute
 * is not defined.
 */
package app.widget;

import android.content.res.TypedArray;

import com.annimon.stream.function.IntUnaryOperator;

public final class TypedArrayIntReader implements IntUnaryOperator {
    public final TypedArray typedArray;

    public TypedArrayIntReader(TypedArray typedArray) {
        this.typedArray = typedArray;
    }

    @Override
    public int applyAsInt(int index) {
        return typedArray.getInt(index, 0);
    }
}
