package app.collection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.annimon.stream.function.BiFunction;

/** Formats a "label: value" line from a string resource ID and a value; empty values give null. */
public final class FieldLabelFormatter implements BiFunction<Integer, String, String> {
  public final DiscogsSearchFragment fragment;

  public FieldLabelFormatter(@NonNull DiscogsSearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  @Nullable
  public String apply(@StringRes Integer labelId, String text) {
    // Returns null instead of an empty line so the caller can drop the pair. A null text and an
    // empty text both count as empty.
    return TextUtils.isEmpty(text) ? null : String.format("%s: %s", fragment.getText(labelId), text);
  }
}
