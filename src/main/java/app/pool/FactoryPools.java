/*
 * Object pools that create instances on demand. createPool wraps a synchronized pool of the given
 * size in a FactoryPool, which falls back to the factory when the pool is empty and runs the
 * resetter before returning an instance to the pool. For Poolable objects, the pool clears the
 * released flag on their state tracker at acquire and sets it at release. createPool uses the
 * do-nothing resetter, so released objects keep their contents.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

public final class FactoryPools {
    public static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(T object);
    }

    public static <T extends Poolable> Pools.Pool<T> createPool(int maxSize, Factory<T> factory) {
        Pools.Pool<T> pool = new Pools.SynchronizedPool<>(maxSize);
        // One shared no-op resetter serves every element type through an unchecked cast, which
        // works because it never touches its argument.
        Resetter<T> resetter = (Resetter<T>) (Resetter<?>) NO_OP_RESETTER;
        return new FactoryPool<>(pool, factory, resetter);
    }

    public interface Poolable {
        PoolState getState();
    }

    public static final class FactoryPool<T> implements Pools.Pool<T> {
        public final Factory<T> factory;
        public final Resetter<T> resetter;
        public final Pools.Pool<T> delegate;

        public FactoryPool(Pools.Pool<T> delegate, Factory<T> factory, Resetter<T> resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }

        // Takes an instance from the pool, creating one when the pool is empty.
        @Override
        public T acquire() {
            T result = delegate.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    String message = "Created new " + result.getClass();
                }
            }
            // getState() must return a PoolState.Tracker, or this cast throws.
            if (result instanceof Poolable) {
                ((PoolState.Tracker) ((Poolable) result).getState()).isReleased = false;
            }
            return result;
        }

        // Returns an instance to the pool.
        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((PoolState.Tracker) ((Poolable) instance).getState()).isReleased = true;
            }
            resetter.reset(instance);
            // Returns the delegate's answer; a full pool gives false, and the instance is not
            // kept.
            return delegate.release(instance);
        }
    }
}
