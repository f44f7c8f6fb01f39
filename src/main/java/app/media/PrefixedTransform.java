package app.media;

import archive.ArchiveRecord;
import archive.Pattern2;

import java.util.Objects;
import com.annimon.stream.function.Function;

/**
 * Wraps each Pattern2 in an ArchiveRecord carrying this fixed label.
 */
public final class PrefixedTransform implements Function {
	public final String label;

	public PrefixedTransform(String label) {
		this.label = label;
	}

	@Override
	public final Object apply(Object o) {
		String label = this.label;
		Pattern2 episode = (Pattern2) o;
		// A null element throws NullPointerException before any record is built.
		Objects.requireNonNull(episode);
		return new ArchiveRecord(episode, label);
	}
}
