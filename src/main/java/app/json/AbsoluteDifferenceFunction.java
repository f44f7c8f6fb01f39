package app.json;

public final class AbsoluteDifferenceFunction implements w1.i_2 {
    public final int reference;

    public AbsoluteDifferenceFunction(int reference) {
        this.reference = reference;
    }

    @Override
    public Object apply(Object arg) {
        int reference = this.reference;
	SpotifyRequests.JsonParsers.Image obj = (SpotifyRequests.JsonParsers.Image) arg;
        // Distance from the reference, e.g. width 300 against 640 gives 340. A null width throws
        // on unboxing.
        return Math.abs(obj.width - reference);
    }
}
