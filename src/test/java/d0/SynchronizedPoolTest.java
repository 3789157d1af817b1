package d0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class SynchronizedPoolTest {

  @Test
  public void handsOutWhatWasPutBackHoldsTwelveAndRefusesASecondReleaseUnderItsLock()
      throws Exception {
    d_2 pool = new d_2();
    assertNull(pool.a());
    Object[] objects = new Object[13];
    for (int k = 0; k < objects.length; k++) {
      objects[k] = new Object();
      assertEquals(k < 12, pool.i(objects[k]));
    }
    assertThrows(IllegalStateException.class, () -> pool.i(objects[0]));
    assertSame(objects[11], pool.a());

    // While another holder has the lock, a() waits for it.
    AtomicReference<Object> taken = new AtomicReference<>();
    Thread taker = new Thread(() -> taken.set(pool.a()));
    synchronized (pool.g) {
      taker.start();
      while (taker.getState() != Thread.State.BLOCKED) {
        assertTrue(taker.isAlive());
        Thread.sleep(1);
      }
      assertNull(taken.get());
    }
    taker.join(5000);
    assertSame(objects[10], taken.get());
    assertFalse(taker.isAlive());
  }
}
