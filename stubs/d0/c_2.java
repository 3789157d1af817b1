// Stand-in for minified library code: an object pool, handing on to AndroidX's Pools.SimplePool.
package d0;

import androidx.core.util.Pools;

public class c_2 {

  private final Pools.SimplePool<Object> a;

  // The second argument is not used by the pool.
  public c_2(int maxPoolSize, int unused) {
    a = new Pools.SimplePool<>(maxPoolSize);
  }

  /** Takes a pooled object, or null when the pool is empty. */
  public Object a() {
    return a.acquire();
  }

  /** Puts an object back; false when full, IllegalStateException when it is already there. */
  public boolean i(Object instance) {
    return a.release(instance);
  }
}
