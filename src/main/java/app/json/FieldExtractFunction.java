package app.json;

public final class FieldExtractFunction implements w1.i_2 {
    public static final FieldExtractFunction INSTANCE = new FieldExtractFunction();

    @Override
    public Object apply(Object arg) {
	// Returns the scrobble's timestamp; a null argument throws NullPointerException.
	LastFmUtil.Scrobble s = (LastFmUtil.Scrobble) arg;
	// Reading the field initialises LastFmUtil
	jf.b_2 timeout = LastFmUtil.TIMEOUT;
	return s.timestamp;
    }
}
