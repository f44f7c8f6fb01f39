/*
 * Drives the home fragment's timed UI from messages whose what field is a
 * HomeFragment.TimerMessage ordinal: a countdown that fills the progress bar, a live segment page
 * advance, and a now-playing carousel advance. It reads and writes the fragment's views, pagers,
 * adapters and liveSegmentTimer directly, checking views for null first. Only the countdown
 * reposts itself, through handler2.
 */
package app.carousel;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.einzelcode.woofmoo.R;

import app.util2.Interpolators;
import app.util2.ProgressBarUtils;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Stream;

/**
 * Handles the home fragment's timer messages.
 *
 * @see HomeFragment.TimerMessage
 */
public final class LiveSegmentHandler implements Handler.Callback {
	
	public final HomeFragment fragment;
	
	public LiveSegmentHandler(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final boolean handleMessage(Message msg) {
		boolean handled = true;
		
		// msg.what must be a valid TimerMessage ordinal; an out-of-range value throws here.
		switch (HomeFragment.TimerMessage.values()[msg.what].ordinal()) {
			case 2:  // countdown update
				// Show the time remaining until the timer deadline, capped at the period
				if (fragment.progressBar != null) {
					long periodMs = fragment.liveSegmentPeriod.toMillis();
					Duration timeRemaining;
					if (fragment.liveSegmentTimer != null) {
						timeRemaining = Duration.ZERO;
						Duration untilTimer = Duration.between(Instant.now(), fragment.liveSegmentTimer);
						// Once the deadline has passed, Duration.between is negative and
						// timeRemaining stays ZERO.
						if (timeRemaining.compareTo(untilTimer) < 0) {
							timeRemaining = untilTimer;
						}
					} else {
						timeRemaining = Duration.ZERO;
					}
					long remainingMs = timeRemaining.toMillis();
					// With a 10000 ms period and the timer 3000 ms away, the bar shows 3000 of
					// 10000; longer remaining times are capped at the period.
					ProgressBarUtils.updateProgress(fragment.progressBar, Math.min(periodMs, remainingMs), null,
						periodMs, true);
				}

				// Reschedule timer
				Duration liveCountdownPeriod = Duration.ofMillis(fragment.requireContext().getResources()
					.getInteger(R.integer.home_live_segments_pager_countdown_update_period));
				// A configured period of zero stops the countdown; otherwise the same what is
				// posted again after the period.
				if (!liveCountdownPeriod.isZero()) {
					Handler handler = fragment.handler2;
					handler.sendMessageDelayed(handler.obtainMessage(msg.what), liveCountdownPeriod.toMillis());
				}
				break;
			
			case 1:  // live segment advance
				// Discard timer, advance page and animate the controls back into place
				fragment.liveSegmentTimer = null;
				if (fragment.liveSegmentsPager != null && fragment.liveSegmentsAdapter != null) {
					int count = fragment.liveSegmentsAdapter.getCount();
					if (count > 0) {
						// Fill the countdown before advancing
						if (fragment.progressBar != null) {
							fragment.progressBar.setProgress(fragment.progressBar.getMax());
						}
						
						// Advance page
						int position = (fragment.liveSegmentsPager.getCurrentItem() + 1) % count;
						boolean smoothScroll = true;
						// Wraps past the last page: with 5 pages and item 4 current, position is
						// (4 + 1) % 5 = 0.
						fragment.liveSegmentsPager.setCurrentItem(position, smoothScroll);
						
						// Overshoot hint for segment controls
						Stream controls = Stream.of(new View[]{fragment.fab, fragment.progressBar}).withoutNulls();
						while (controls.iterator().hasNext()) {
							View view = (View)controls.iterator().next();
							// Controls jump to 120% scale, then decelerate back to 100% over the
							// medium animation time.
							float overshoot = 1.2f;
							
							view.setScaleX(overshoot);
							view.setScaleY(overshoot);
							view.animate()
								.scaleX(1.0f)
								.scaleY(1.0f)
								.setInterpolator(Interpolators.DECELERATE)
								.setDuration(fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime))
								.start();
						}
					}
				}
				break;
				
			case 0:  // now playing carousel advance
				if (fragment.carouselPager != null && fragment.carouselAdapter != null) {
					int count_ = fragment.carouselAdapter.getCount();
					if (count_ > 0) {
						// Same wrap as the live segment pager; an empty adapter is skipped, so the
						// modulo never divides by zero.
						int _position = (fragment.carouselPager.getCurrentItem() + 1) % count_;
						boolean _smoothScroll = true;
						fragment.carouselPager.setCurrentItem(_position, _smoothScroll);
					}
				}
				break;
			
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
}
