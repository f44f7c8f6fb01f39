package schedule.ui;

import ui.statustoken.StatusToken;

public final class TokenOrderSetter implements w1.j_2<StatusToken> {
  public static final TokenOrderSetter INSTANCE = new TokenOrderSetter();
  
  @Override
  public final void a(int order, StatusToken token) {
    // Writes into the shared static map. A later put for the same token overrides earlier orders.
    SlotItem.tokenOrder.put(token, order);
  }
}
