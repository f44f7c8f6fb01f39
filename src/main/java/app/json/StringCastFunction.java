package app.json;

public final class StringCastFunction implements w1.i_2 {
    public static final StringCastFunction INSTANCE = new StringCastFunction();

    @Override
    public Object apply(Object arg) {
	// Cast only: a non-String argument throws ClassCastException, and null is returned as is.
	return (String) arg;
    }
}
