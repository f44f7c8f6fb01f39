package app.carousel;

import android.os.Bundle;
import android.text.style.StyleSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog2.CarouselAdapter;

import app.feed2.ChannelListParser;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntPair;
import com.annimon.stream.IntStream;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;

/**
 * Adapts live segment channels to their {@link LiveSegmentFragment} fragment.
 */
public final class SegmentPagerAdapter extends CarouselAdapter {
	
	public List<ChannelListParser.Channel> channels;
	
	
	/* Constructor */
	
	public SegmentPagerAdapter(FragmentManager fragmentManager, List<ChannelListParser.Channel> channels) {
		super(fragmentManager);
		// Starts empty. Channels are supplied through setChannels.
		this.channels = Collections.emptyList();
	}
	
	
	// region Adapter
	
	@Override
	public int getCount() {
		return channels.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		if (!(object instanceof LiveSegmentFragment)) {
			// POSITION_NONE makes the pager remove the page.
			return POSITION_NONE;
		}
		
		LiveSegmentFragment fragment = (LiveSegmentFragment)object;
		// Pages are matched by channel id, so after a reorder an existing page moves to its new
		// position.
		int position = findPositionByChannelId(fragment.getChannel().channelId);  // stable ids
		return (position != -1 ? position : POSITION_NONE);
	}
	
	/**
	 * Creates the live segment fragment for the channel at the given position.
	 */
	@Override
	public Fragment getItem(int i) {
		ChannelListParser.Channel channel = channels.get(i);
		StyleSpan boldStyle = LiveSegmentFragment.boldStyle;
		
		Bundle args = new Bundle(2);
		args.putParcelable("CHANNEL", channel);
		
		Fragment fragment = new LiveSegmentFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public long getItemId(int i) {
		// Must agree with getItemPosition, which also identifies pages by channel id.
		return channels.get(i).channelId;  // stable id
	}

	// endregion
	
	/**
	 * Returns the channel for the given position.
	 */
	public ChannelListParser.Channel getChannel(int position) {
		return channels.get(position);
	}
	
	/**
	 * Returns the adapter position of the channel by its application ID, or -1 on no results.
	 */
	public int findPositionByChannelId(int channelId) {
		IntStream positions = IntStream.range(0, getCount());
		Iterator iterator = new IntMapToObj<>(positions.iterator(), new ItemSupplier(this));
		// This is a linear scan that stops at the first channel with the id. It returns -1 when
		// nothing matches, including for an empty list.
		int index = 0;
		Optional match;
		while (true) {
			if (!iterator.hasNext()) {
				match = Optional.empty();
				break;
			}
			Object channel = iterator.next();
			if (channelId == ((ChannelListParser.Channel)channel).channelId) {
				match = Optional.of(new IntPair<>(index, channel));
				break;
			}
			index++;
		}
		
		OptionalInt position;
		if (!match.isPresent()) {
			position = OptionalInt.empty();
		} else {
			position = OptionalInt.of(((IntPair)match.orElse(null)).getFirst());
		}
		return position.orElse(-1);
	}
	
	/**
	 * Sets the receiver's channels, notifying registered observers that the data set has changed.
	 * 
	 * @return the previous list of channels, or {@code null} if no change occurred
	 */
	public List<ChannelListParser.Channel> setChannels(List<ChannelListParser.Channel> channels) {
		if (channels == null) {
			// Null is treated as an empty list, so clearing an adapter that is already empty
			// returns null.
			channels = Collections.emptyList();
		}

		List<ChannelListParser.Channel> oldChannels = this.channels;
		// Lists are compared by equals. An equal list in a new instance is not adopted and
		// observers are not notified.
		if (!channels.equals(this.channels)) {
			this.channels = channels;
			notifyDataSetChanged();
			return oldChannels;
		}

		return null;
	}
}
