/*
 * Records a sort rank for each status token in SlotItem.tokenOrder, taking the rank from the index
 * that forEachIndexed supplies.
 */
package schedule.ui;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.IndexedConsumer;

public final class TokenOrderSetter implements IndexedConsumer<StatusToken> {
  public static final TokenOrderSetter INSTANCE = new TokenOrderSetter();
  
  @Override
  public final void accept(int order, StatusToken token) {
    SlotItem.tokenOrder.put(token, order);
  }
}
