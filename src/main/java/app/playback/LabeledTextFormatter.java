package app.playback;

import android.text.TextUtils;

/** Formats a value as "label: value", or gives null if the value is empty. */
public final class LabeledTextFormatter implements w1.b_2<Integer, String, String> {
	public final SpotifyPlaylistFragment fragment;
	
	public LabeledTextFormatter(SpotifyPlaylistFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public String a(Integer labelResId, String value) {
		// Both null and empty values give null, never a bare label.
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		
		// E.g. label text "Album" with value "Blue" gives "Album: Blue".
		return String.format("%s: %s", this.fragment.x4(labelResId), value);
	}
}
