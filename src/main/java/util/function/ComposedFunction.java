/*
 * Chains two raw Functions: second runs on the input, then first on its result. For example, with
 * first as x+1 and second as x*2, an input of 3 gives 7.
 */
package util.function;

public final class ComposedFunction implements Function {
    public final Function first;
    public final Function second;

    public ComposedFunction(Function first, Function second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Object apply(Object t) {
        return first.apply(second.apply(t));
    }
}
