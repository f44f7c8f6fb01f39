/*
 * Pager adapter that shows one ScheduleFragment per entry of the channels list, titled by the
 * channel title and identified by the channel id. getItem creates the fragment with the channel id
 * and schedule URI as arguments. getItemPosition maps an existing ScheduleFragment to its
 * channel's current index, so a page keeps its place when the list is replaced. It returns -2 for
 * other objects and for fragments whose channel is gone.
 */
package app.schedule;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.dialog2.CarouselAdapter;

import app.feed2.ChannelListParser.Channel;

import java.util.Collections;
import java.util.List;

import schedule.ui.ScheduleFragment;

import androidx.fragment.app.FragmentManager;

public final class ChannelPagerAdapter extends CarouselAdapter
{
    /**
     * Starts empty, and the constructor does not set it, so the count is 0 until a caller assigns
     * a list.
     */
    public List<Channel> channels = Collections.emptyList();

    public ChannelPagerAdapter(FragmentManager fm, List<Channel> channels) { super(fm); }
    @Override public int getCount() { return channels.size(); }

    @Override public int getItemPosition(Object object)
    {
        int result = -2;

        if (object instanceof ScheduleFragment) {
            final int savedPos = indexOfChannel(((ScheduleFragment) object).getChannelId());
            if (savedPos != -1) result = savedPos;
        }

        return result;
    }

    @Override public CharSequence getPageTitle(int position) { return channels.get(position).title; }

    @Override public Fragment getItem(int position)
    {
        final Channel channel = channels.get(position);
        final int channelId = channel.channelId;
        final Uri scheduleUri = channel.infoUrl;
        // The capacity of 2 matches the two arguments put below.
        final Bundle args = new Bundle(2);
        args.putInt("CHANNEL_ID", channelId);
        args.putParcelable("SCHEDULE_URI", scheduleUri);
        final Fragment fragment = new ScheduleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public long getItemId(int position) { return channels.get(position).channelId; }

    /**
     * Linear scan returning the first index whose id matches, or -1 when no channel has that id.
     */
    public int indexOfChannel(int channelId)
    {
        final int n = channels.size();
        for (int i = 0; i < n; ++i) {
            if (channels.get(i).channelId == channelId) {
                return i;
            }
        }

        return -1;
    }

    public Channel getChannel(int position) { return channels.get(position); }
}
