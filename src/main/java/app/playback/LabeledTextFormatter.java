package app.playback;

import android.text.TextUtils;
import com.annimon.stream.function.BiFunction;

/** Formats a value as "label: value", or gives null if the value is empty. */
public final class LabeledTextFormatter implements BiFunction<Integer, String, String> {
	public final SpotifyPlaylistFragment fragment;
	
	public LabeledTextFormatter(SpotifyPlaylistFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public String apply(Integer labelResId, String value) {
		// Both null and empty values give null, never a bare label.
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		
		// E.g. label text "Album" with value "Blue" gives "Album: Blue".
		return String.format("%s: %s", this.fragment.getText(labelResId), value);
	}
}
