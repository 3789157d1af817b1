package d1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

  /** A parser as a caller hands one in: the subtitle is the sample's text; "bad" fails. */
  static final class Parser implements m2.j_2 {
    int resets;

    @Override
    public void reset() {
      resets++;
    }

    @Override
    public m2.e_2 q(byte[] data, int offset, int length) {
      String text = new String(data, offset, length, StandardCharsets.UTF_8);
      if (text.equals("bad")) {
        throw new IllegalArgumentException("unparsable");
      }
      return new m2.e_2() {
        @Override
        public String toString() {
          return text;
        }
      };
    }
  }

  private static <T> T await(Supplier<T> value) {
    long deadline = System.nanoTime() + 5_000_000_000L;
    T result;
    while ((result = value.get()) == null) {
      if (System.nanoTime() > deadline) {
        fail("timed out");
      }
      LockSupport.parkNanos(1_000_000);
    }
    return result;
  }

  private static void queue(b_2 decoder, byte[] data, long timeUs, long offsetUs) {
    w0.f_2 input = await(() -> (w0.f_2) decoder.f());
    input.h(data.length);
    input.i.put(data).flip();
    input.k = timeUs;
    if (input instanceof m2.h_2) {
      ((m2.h_2) input).n = offsetUs;
      decoder.e((m2.h_2) input);
    } else {
      decoder.k(input);
    }
  }

  private static byte[] png(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void decodesImagesFromTheStartTimeAndReleaseEndsItsThread() {
    b_2 decoder = new b_2(new b0.b_2());
    queue(decoder, png(3, 2), 5, 0);
    a_2 frame = (a_2) await(decoder::d);
    assertEquals(3, frame.i.getWidth());
    assertEquals(2, frame.i.getHeight());
    assertEquals(5, frame.g);
    frame.g();

    decoder.b(100);
    queue(decoder, png(4, 4), 50, 0);
    queue(decoder, png(4, 4), 150, 0);
    assertEquals(150, await(decoder::d).g);

    decoder.a();
    assertFalse(decoder.a.isAlive());
  }

  @Test
  public void decodesSubtitlesAndFlushReturnsAllBuffers() {
    Parser parser = new Parser();
    b_2 decoder = new b_2(parser);
    queue(decoder, "one".getBytes(StandardCharsets.UTF_8), 1000, Long.MAX_VALUE);
    queue(decoder, "two".getBytes(StandardCharsets.UTF_8), 2000, 300);
    m2.d_2 first = (m2.d_2) await(decoder::d);
    m2.d_2 second = (m2.d_2) await(decoder::d);
    assertEquals("one", first.i.toString());
    assertEquals(1000, first.g);
    assertEquals(1000, first.j);
    assertEquals("two", second.i.toString());
    assertEquals(2000, second.g);
    assertEquals(300, second.j);
    first.g();
    second.g();

    // Fill both output buffers, leave one input queued and hold one more, then flush.
    for (int k = 0; k < 3; k++) {
      queue(decoder, "x".getBytes(StandardCharsets.UTF_8), 3000 + k, Long.MAX_VALUE);
    }
    await(
        () -> {
          synchronized (decoder.b) {
            return decoder.h == 0 && decoder.c.size() == 1 ? decoder : null;
          }
        });
    assertTrue(decoder.f() != null);
    decoder.flush();
    synchronized (decoder.b) {
      assertEquals(2, decoder.g);
      assertEquals(2, decoder.h);
      assertNull(decoder.i);
    }
    assertNull(decoder.d());
    assertEquals(0, parser.resets);
    queue(decoder, "after".getBytes(StandardCharsets.UTF_8), 4000, Long.MAX_VALUE);
    assertEquals("after", ((m2.d_2) await(decoder::d)).i.toString());
    assertEquals(1, parser.resets);
    decoder.a();
  }

  @Test
  public void aDecodeFailureIsThrownAtTheNextCall() {
    // The device's part: bytes that are no image decode to nothing.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    b_2 images = new b_2(new b0.b_2());
    queue(images, new byte[] {1, 2, 3}, 0, 0);
    await(() -> images.a.isAlive() ? null : images);
    assertThrows(d_2.class, images::f);

    b_2 subtitles = new b_2(new Parser());
    queue(subtitles, "bad".getBytes(StandardCharsets.UTF_8), 0, Long.MAX_VALUE);
    await(() -> subtitles.a.isAlive() ? null : subtitles);
    m2.g thrown = assertThrows(m2.g.class, subtitles::d);
    assertTrue(thrown.getCause() instanceof IllegalArgumentException);
  }
}
