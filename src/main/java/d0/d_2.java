package d0;

/**
 * Variant of c_2 whose a and i run while holding the lock g.
 */
public final class d_2 extends c_2 {

  /**
   * The lock is public, so outside code holding it also blocks a and i.
   */
  public final Object g = new Object();

  public d_2() {
    super(12, 0);
  }

  @Override
  public final Object a() {
    synchronized (g) {
      return super.a();
    }
  }

  @Override
  public final boolean i(Object instance) {
    synchronized (g) {
      return super.i(instance);
    }
  }
}
