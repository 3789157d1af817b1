package d0;

import androidx.core.util.Pools;

/**
 * Variant of Pools.SimplePool whose acquire and release run while holding the lock.
 */
public final class d_2 extends Pools.SimplePool<Object> {

  /**
   * The lock is public, so outside code holding it also blocks acquire and release.
   */
  public final Object lock = new Object();

  public d_2() {
    super(12);
  }

  @Override
  public final Object acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }

  @Override
  public final boolean release(Object instance) {
    synchronized (lock) {
      return super.release(instance);
    }
  }
}
