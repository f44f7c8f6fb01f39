/*
 * Shows the channels in a dialog where the user drags them into a new order, and stores that order
 * in the default SharedPreferences under _CHANNEL_SORT_IDS as ids joined by '|'. newInstance puts
 * a de-duplicated channel array into the arguments; onCreate reorders it with loadSortedChannels
 * and fills the adapter; onStart, after the dialog is shown, binds the adapter to the layout's
 * RecyclerView and turns on dragging. OK saves the adapter's current order, Reset removes the key
 * and Cancel changes nothing. The recycler reference lives from onStart to onDestroyView, and the
 * adapter from onCreate to onDestroy.
 */
package channel.sort;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import app.feed2.ChannelListParser;

import app.util2.ViewConfigFactory;

import util.ArrayUtils;

import com.einzelcode.woofmoo.R;

import androidx.core.app.DialogCompat;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.internal.Operators;
import com.annimon.stream.internal.Params;

import com.annimon.stream.iterator.LsaExtIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.annimon.stream.operator.ObjDistinctBy;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.operator.ObjMapToInt;

import androidx.preference.PreferenceManager;

import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.IntPair;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.internal.Compat;

public final class SortChannelsDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener, FlexibleAdapter.OnItemMoveListener {

    /**
     * Channels keep their first-seen order. The copies through Object[] end in a typed Channel[]
     * because putParcelableArray needs a Parcelable array and onCreate casts what it reads back to
     * Channel[].
     */
    public static SortChannelsDialog newInstance(Iterable<ChannelListParser.Channel> param) {
        Bundle args = new Bundle(1);
        Stream stream = Stream.of(param);
        ChannelIdFunction idFunction = ChannelIdFunction.INSTANCE;
        // keeps one channel per id
        LsaExtIterator iterator = new ObjDistinctBy<>(stream.iterator(), idFunction);
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] array = new Object[0];
        try {
            // The empty array is grown to the list size and then filled by toArray; the catch path
            // builds an array of the same size through Compat, with nothing to copy because the
            // source is empty.
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError error) {
            Object[] resized = (Object[]) Compat.newArrayCompat(array, size);
            System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
            array = resized;
        }
        Object[] filled = list.toArray(array);
        ChannelListParser.Channel[] channels = new ChannelListParser.Channel[size];
        System.arraycopy(filled, 0, channels, 0, size);
        args.putParcelableArray("CHANNELS", channels);
        SortChannelsDialog sortChannelsDialog = new SortChannelsDialog();
        sortChannelsDialog.setArguments(args);
        return sortChannelsDialog;
    }

    /**
     * Joins the ids with '|', so [5, 12, 3] gives "5|12|3". An empty array gives an empty string,
     * and the key is removed instead, which reads back the same as a reset. The editor is returned
     * unapplied, so the caller must apply or commit it.
     */
    public static SharedPreferences.Editor saveSortOrder(SharedPreferences.Editor editor, int[] ids) {
        IntStream idStream = IntStream.of(ids);
        IntFunction toText = Integer::toString;
        IntMapToObj textIterator = new IntMapToObj<>(idStream.iterator(), toText);
        Function trim = (Function<String, String>) String::trim;
        Iterator iterator = new ObjMap<>(textIterator, trim);
        Collector collector = Collectors.toList();
        Object container = ((Collector) collector).supplier().get();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            ((Collector) collector).accumulator().accept(container, value);
        }
        Function finisher = ((Collector) collector).finisher();
        String joined = TextUtils.join("|", (Iterable) (finisher != null ? finisher.apply(container) : container));
        if (TextUtils.isEmpty(joined)) {
            editor.remove("_CHANNEL_SORT_IDS");
        } else {
            editor.putString("_CHANNEL_SORT_IDS", joined);
        }
        return editor;
    }

    /**
     * If the key is missing, ofNullable(null) gives no ids and the input stream comes back
     * unchanged. Otherwise each piece is parsed and the unparsable ones are dropped, so "7|x|3"
     * gives [7, 3]. Saved ids with no matching channel never match and have no effect.
     */
    public static Stream<ChannelListParser.Channel> loadSortedChannels(Context context, Stream<ChannelListParser.Channel> stream) {
        String channelSortString = PreferenceManager.getDefaultSharedPreferences(context).getString("_CHANNEL_SORT_IDS", null);
        // the ids are stored joined by a literal '|', which split() would otherwise read as a regex
        Stream idStream = Stream.ofNullable(channelSortString != null ? channelSortString.split("\\|") : null);
        StringToIntFunction parser = StringToIntFunction.INSTANCE;
        ObjMap parsed = new ObjMap<>(idStream.iterator(), parser);
        Predicate nonNull = Predicate.Util.notNull();
        Iterator iterator = new ObjFilter<>(parsed, nonNull);
        Collector collector = Collectors.toList();
        Object container = ((Collector) collector).supplier().get();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            ((Collector) collector).accumulator().accept(container, value);
        }
        Function finisher = ((Collector) collector).finisher();
        List channelsSortIds = (List) (finisher != null ? finisher.apply(container) : container);

        // Without even one usable id no sort is done, and the input stream is returned as it is.
        if (!channelsSortIds.isEmpty()) {
            // Indexing pairs each channel with its input position, which the comparator falls back
            // on for channels absent from the saved order.
            Stream<IntPair<ChannelListParser.Channel>> indexed = stream.indexed();
            ChannelOrderComparator comparator = new ChannelOrderComparator(channelsSortIds);
            ObjSorted sorted = new ObjSorted<>(indexed.iterator(), comparator);
            ChannelUnwrapFunction unwrap = ChannelUnwrapFunction.INSTANCE;
            stream = Stream.of(new ObjMap<>(sorted, unwrap));
        }
        return stream;
    }

    /**
     * Set in onStart and cleared in onDestroyView; null outside that span.
     */
    public RecyclerView recyclerView;
    /**
     * Created in onCreate, so it lives on while the view is recreated; nulled in onDestroy.
     */
    public ChannelAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireContext(), 0);
        dialogBuilder.setView(R.layout.dialog_sort_channels);
        dialogBuilder.setTitle(R.string.action_sort_channels);
        dialogBuilder.setCancelable(true);
        // All three buttons report to onClick on this fragment, which tells them apart by the
        // button constant.
        dialogBuilder.setNeutralButton(R.string.action_reset, this);
        dialogBuilder.setNegativeButton(android.R.string.cancel, this);
        dialogBuilder.setPositiveButton(android.R.string.ok, this);
        return dialogBuilder.create();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment is passed as the adapter's listener, so drag moves are checked through
        // shouldMoveItem; onDestroy removes it again.
        adapter = new ChannelAdapter(null, this);
        // The argument array is put into the saved order before rows are made from it.
        List sortedChannels = loadSortedChannels(requireContext(), Stream.of((ChannelListParser.Channel[]) getArguments().getParcelableArray("CHANNELS"))).collect(Collectors.toList());
        Stream channelStream = Stream.of(sortedChannels);
        Function toItem = (Function<ChannelListParser.Channel, ChannelItem>) ChannelItem::new;
        ObjMap iterator = new ObjMap<>(channelStream.iterator(), toItem);
        Collector collector = (Collector) Collectors.toList();
        Object container = collector.supplier().get();
        while (iterator.hasNext()) {
            Object channelItem = iterator.next();
            collector.accumulator().accept(container, channelItem);
        }
        Function finisher = collector.finisher();
        // Passing false skips update animations when the rows are first filled.
        adapter.updateDataSet((List) (finisher != null ? finisher.apply(container) : container), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.removeListener(this);
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter, which lives on until onDestroy, lets it drop this recycler before
        // the view goes away.
        recyclerView.setAdapter(null);
        recyclerView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() has shown the dialog, so its layout is inflated and the recycler can be
        // found; an earlier lookup would not find it.
        recyclerView = (RecyclerView) DialogCompat.requireViewById((AlertDialog) getDialog(), R.id.recycler);
        Context context = requireContext();
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));
        recyclerView.setAdapter(adapter);
        // Rows can be dragged by a long press anywhere or by their handle; holders read the handle
        // setting when they are created.
        adapter.setLongPressDragEnabled(true);
        adapter.setHandleDragEnabled(true);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Context context = requireContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -3 is BUTTON_NEUTRAL (Reset) and -1 is BUTTON_POSITIVE (OK); BUTTON_NEGATIVE (Cancel)
        // falls through, and nothing is written.
        if (i != -3) {
            if(i == -1) {
                SharedPreferences.Editor edit = sp.edit();
                // The adapter's current items already follow the user's drags, so their ids in
                // this order become the saved order.
                Stream itemStream = Stream.of(adapter.getCurrentItems());
                ObjMap channels = new ObjMap<>(itemStream.iterator(), ChannelItemToChannel.INSTANCE);
                saveSortOrder(edit, Operators.toIntArray(new ObjMapToInt<>(channels, ChannelIdToInt.INSTANCE)));
                edit.apply();
            }
        } else {
            // Dropping the key makes loadSortedChannels return the channels in their input order.
            sp.edit().remove("_CHANNEL_SORT_IDS").apply();
        }
    }

    @Override
    public boolean shouldMoveItem(int from, int to) {
        // Every move is allowed.
        return true;
    }

    @Override
    public void onItemMove(int from, int to) {
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int position) {
    }
}
