package app.nowplaying.info;

import android.content.Context;
import android.view.View;

import com.einzelcode.woofmoo.R;

import q1.a0_2;
import q1.d0_2;
import q1.f0_2;

public final class ExpandClickListener implements View.OnClickListener {

    public final SegmentLastfmFragment owner;

    public ExpandClickListener(SegmentLastfmFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {

        final View holderView = owner.imageHolder.b;

        // Flip the flag first, because the transition choice and setExpanded both read the new
        // value.
        owner.imageExpanded = !owner.imageExpanded;
        final Context context = owner.q5();
        final d0_2 inflater = new d0_2(context);
        final a0_2 transition = inflater.c(
                owner.imageExpanded ? R.transition.cover_art_expand : R.transition.cover_art_collapse
        );
        // Once the transition ends, ReconnectCallback may reload the image.
        transition.a(new ReconnectCallback(owner));
        f0_2.a(owner.containerLayout, transition);

        owner.setExpanded(owner.imageExpanded);
    }
}
