package app.media;

import android.content.Context;
import android.content.res.ColorStateList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Contract for a tab page that handles intents, supplies a title, subtitle and tints, says whether
 * it is active and which tab it selects, and attaches to the shared tab layout and floating action
 * button.
 */
public interface TabSwitcher extends IntentHandler, SubtitleProvider,
        FragmentCallbacks {

    ColorStateList getTabTint(Context context);

    boolean isActive();

    boolean shouldSelectTab(TabLayout tabs);

    int getSelectedTab();

    CharSequence getTitle();

    ColorStateList getIconTint();

    void attachTabLayout(TabLayout layout);

    void attachFab(FloatingActionButton fab);

}
