package app.json;

public final class StringIdentityFunction implements w1.i_2 {
    public static final StringIdentityFunction INSTANCE = new StringIdentityFunction();

    @Override
    public Object apply(Object arg) {
	// Cast only: a non-String argument throws ClassCastException, and null passes through.
	return (String) arg;
    }
}
