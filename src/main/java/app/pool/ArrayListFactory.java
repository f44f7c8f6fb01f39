package app.pool;

import java.util.ArrayList;

// Create an new ArrayList for the pool
public class ArrayListFactory implements FactoryPools.Factory {
    /**
     * Every call returns a distinct empty list, so takers never share one.
     */
    @Override
    public Object create() {
        return new ArrayList<>();
    }
}
