/*
 * Checks the d_2 pool: acquire on an empty pool gives null, release accepts 12 objects and refuses
 * the 13th, and a second release of a pooled object throws. Objects come back last in, first out.
 * acquire() also needs the monitor of pool.lock.
 */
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
    assertNull(pool.acquire());
    Object[] objects = new Object[13];
    for (int k = 0; k < objects.length; k++) {
      objects[k] = new Object();
      assertEquals(k < 12, pool.release(objects[k]));
    }
    assertThrows(IllegalStateException.class, () -> pool.release(objects[0]));
    assertSame(objects[11], pool.acquire());

    // While another holder has the lock, acquire() waits for it.
    AtomicReference<Object> taken = new AtomicReference<>();
    Thread taker = new Thread(() -> taken.set(pool.acquire()));
    synchronized (pool.lock) {
      taker.start();
      // Waits until the taker is blocked on the monitor held here, which shows that acquire()
      // takes pool.lock. The isAlive check fails the test if the taker finishes without ever
      // blocking.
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
