/*
 * When run, moves the flipper to its next view only while its flipping flag is set, so a stopped
 * flipper stays put.
 */
package app.widget;

import com.dalrato.wfmu.widget.AdapterViewFlipperCompat;

public final class AutoFlipRunnable implements Runnable {
    public final AdapterViewFlipperCompat flipper;

    public AutoFlipRunnable(AdapterViewFlipperCompat flipper) {
        this.flipper = flipper;
    }

    @Override
    public void run() {
        if (flipper.flipping) {
            flipper.showNext();
        }
    }
}
