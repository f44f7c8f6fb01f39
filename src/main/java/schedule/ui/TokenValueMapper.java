package schedule.ui;

import android.content.ContentValues;
import android.util.Pair;

import androidx.collection.ArrayMap;

import java.util.Objects;

import com.annimon.stream.function.Predicate;

/**
 * Keeps the position and slot pairs whose show would change values, so only those rows need a
 * rebind.
 */
public final class TokenValueMapper implements Predicate<Pair<Integer, SlotItem>> {
  public final ScheduleAdapter adapter;
  public final ArrayMap<String, ContentValues> values;
  
  public TokenValueMapper(ScheduleAdapter adapter, ArrayMap<String, ContentValues> values) {
    this.adapter = adapter;
    this.values = values;
  }
  
  @Override
  public final boolean test(Pair<Integer, SlotItem> pair) {
    // True when the slot's show gets other values than the adapter holds now.
    String showId = pair.second.slotModel.show.showId;
    // A null map counts as no values for every show, so only shows for which the adapter currently
    // holds values pass.
    ContentValues newValues = values == null ? null : values.get(showId);
    // Objects.equals treats two nulls as equal. ContentValues.equals compares contents, so equal
    // values that are distinct objects do not pass.
    return !Objects.equals(adapter.getValuesFor(showId), newValues);
  }
}
