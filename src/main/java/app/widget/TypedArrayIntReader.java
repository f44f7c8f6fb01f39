package app.widget;

import android.content.res.TypedArray;

import util.function.s_2;

public final class TypedArrayIntReader implements s_2 {
    public final TypedArray typedArray;

    public TypedArrayIntReader(TypedArray typedArray) {
        this.typedArray = typedArray;
    }

    @Override
    public int a(int index) {
        // An attribute missing or undefined at index reads as 0.
        return typedArray.getInt(index, 0);
    }
}
