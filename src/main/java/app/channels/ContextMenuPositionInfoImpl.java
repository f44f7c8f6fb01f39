/*
 * Holds the adapter position passed to the context menu listener, so the menu handler knows which
 * card opened it.
 */
package app.channels;

  public final class ContextMenuPositionInfoImpl implements ChannelListFragment.ContextMenuPositionInfo {
    public final int position;

    public ContextMenuPositionInfoImpl(final int position) {
      this.position = position;
    }

    @Override
    public final int getPosition() {
      return position;
    }
  }
