/*
 * Handles Handler messages for the player callback. Only the MessageType at ordinal 0 is accepted,
 * and it resets the service's volume to full (1.0).
 */
package app.episode;

import android.os.Handler;
import android.os.Message;

public final class PlaybackStateMessageHandler implements Handler.Callback {

	public final PlayerCallback service;

	public PlaybackStateMessageHandler(PlayerCallback service) {
		this.service = service;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		PlayerCallback service = this.service;
		// A what value outside the enum's range throws ArrayIndexOutOfBoundsException, while any
		// other in-range type throws IllegalArgumentException.
		if (PlayerCallback.MessageType.values()[msg.what].ordinal() != 0) {
			throw new IllegalArgumentException();
		}
		service.volume = 1.0f;
		return true;
	}
}
