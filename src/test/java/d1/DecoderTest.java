/*
 * Checks b_2, a decoder that decodes on its own decodeThread using either a BitmapFactoryDecoder
 * or a SubtitleParser. The queue helper waits for a free input buffer, fills it with bytes, a time
 * and, for subtitle inputs, a subsample offset, then queues it the way that buffer type needs. The
 * test reads outputs with await, which polls until a value is not null. The tests cover image
 * frames and the output start time, subtitle offsets, flush returning every buffer, the parser
 * reset that follows a flush, and a decode failure reported at the next call.
 */
package d1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.image.ImageDecoderException;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleDecoderException;
import androidx.media3.extractor.text.SubtitleInputBuffer;
import androidx.media3.extractor.text.SubtitleParser;
import com.google.common.collect.ImmutableList;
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

  /** A parser as a caller hands one in: one cue of the sample's text; "bad" fails. */
  static final class Parser implements SubtitleParser {
    int resets;

    @Override
    public void reset() {
      resets++;
    }

    @Override
    public void parse(
        byte[] data,
        int offset,
        int length,
        OutputOptions options,
        Consumer<CuesWithTiming> output) {
      String text = new String(data, offset, length, StandardCharsets.UTF_8);
      if (text.equals("bad")) {
        throw new IllegalArgumentException("unparsable");
      }
      // Each sample gives one cue holding its text, starting at 0 and lasting 1 µs.
      output.accept(
          new CuesWithTiming(ImmutableList.of(new Cue.Builder().setText(text).build()), 0, 1));
    }

    @Override
    public int getCueReplacementBehavior() {
      return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }
  }

  private static String text(m2.SubtitleOutputBuffer output) {
    return output.subtitle.getCues(0).get(0).text.toString();
  }

  /**
   * Polls about every millisecond for up to 5 s of wall time and returns the first value that is
   * not null.
   */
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
    // dequeueInputBuffer gives null while no input buffer is free, hence the polling.
    DecoderInputBuffer input = await(() -> (DecoderInputBuffer) decoder.dequeueInputBuffer());
    input.ensureSpaceForWrite(data.length);
    // The flip sets position 0 and limit to the data length, so the decoder reads exactly these
    // bytes.
    input.data.put(data).flip();
    input.timeUs = timeUs;
    // Subtitle inputs go through the SubtitleDecoder queueInputBuffer, which takes a
    // SubtitleInputBuffer; other inputs use queueBuffer.
    if (input instanceof SubtitleInputBuffer) {
      ((SubtitleInputBuffer) input).subsampleOffsetUs = offsetUs;
      decoder.queueInputBuffer((SubtitleInputBuffer) input);
    } else {
      decoder.queueBuffer(input);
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
    b_2 decoder = new b_2(new b0.BitmapFactoryDecoder());
    queue(decoder, png(3, 2), 5, 0);
    a_2 frame = (a_2) await(decoder::dequeueOutputBuffer);
    assertEquals(3, frame.bitmap.getWidth());
    assertEquals(2, frame.bitmap.getHeight());
    assertEquals(5, frame.timeUs);
    frame.release();

    // Frames timed before 100 µs are not output: the frame at 50 is dropped and the first output
    // is the frame at 150.
    decoder.setOutputStartTimeUs(100);
    queue(decoder, png(4, 4), 50, 0);
    queue(decoder, png(4, 4), 150, 0);
    assertEquals(150, await(decoder::dequeueOutputBuffer).timeUs);

    decoder.release();
    // release() stops the decode thread before it returns.
    assertFalse(decoder.decodeThread.isAlive());
  }

  @Test
  public void decodesSubtitlesAndFlushReturnsAllBuffers() {
    Parser parser = new Parser();
    b_2 decoder = new b_2(parser);
    queue(decoder, "one".getBytes(StandardCharsets.UTF_8), 1000, Format.OFFSET_SAMPLE_RELATIVE);
    queue(decoder, "two".getBytes(StandardCharsets.UTF_8), 2000, 300);
    m2.SubtitleOutputBuffer first = (m2.SubtitleOutputBuffer) await(decoder::dequeueOutputBuffer);
    m2.SubtitleOutputBuffer second = (m2.SubtitleOutputBuffer) await(decoder::dequeueOutputBuffer);
    assertEquals("one", text(first));
    assertEquals(1000, first.timeUs);
    // With OFFSET_SAMPLE_RELATIVE, the output offset is the sample time (1000); the explicit 300
    // of the second sample is kept as it was given.
    assertEquals(1000, first.subsampleOffsetUs);
    assertEquals("two", text(second));
    assertEquals(2000, second.timeUs);
    assertEquals(300, second.subsampleOffsetUs);
    first.release();
    second.release();

    // Fill both output buffers, leave one input queued and hold one more, then flush.
    for (int k = 0; k < 3; k++) {
      queue(decoder, "x".getBytes(StandardCharsets.UTF_8), 3000 + k, Format.OFFSET_SAMPLE_RELATIVE);
    }
    await(
        () -> {
          synchronized (decoder.lock) {
            return decoder.availableOutputBufferCount == 0 && decoder.queuedInputBuffers.size() == 1
                ? decoder
                : null;
          }
        });
    assertTrue(decoder.dequeueInputBuffer() != null);
    decoder.flush();
    synchronized (decoder.lock) {
      // Flush returns the queued input, the held input and both full outputs, leaving 2 of each
      // free.
      assertEquals(2, decoder.availableInputBufferCount);
      assertEquals(2, decoder.availableOutputBufferCount);
      assertNull(decoder.dequeuedInputBuffer);
    }
    assertNull(decoder.dequeueOutputBuffer());
    // The flush itself does not reset the parser. The reset comes with the next decode: 0 resets
    // here, 1 once "after" is out.
    assertEquals(0, parser.resets);
    queue(decoder, "after".getBytes(StandardCharsets.UTF_8), 4000, Format.OFFSET_SAMPLE_RELATIVE);
    assertEquals("after", text((m2.SubtitleOutputBuffer) await(decoder::dequeueOutputBuffer)));
    assertEquals(1, parser.resets);
    decoder.release();
  }

  @Test
  public void aDecodeFailureIsThrownAtTheNextCall() {
    // The device's part: bytes that are no image decode to nothing.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    b_2 images = new b_2(new b0.BitmapFactoryDecoder());
    queue(images, new byte[] {1, 2, 3}, 0, 0);
    // A failed decode ends the decode thread; wait for that before checking how the error
    // surfaces.
    await(() -> images.decodeThread.isAlive() ? null : images);
    // The image failure is thrown from the next dequeueInputBuffer, while the subtitle failure
    // below comes from dequeueOutputBuffer, wrapping the parser's exception.
    assertThrows(ImageDecoderException.class, images::dequeueInputBuffer);

    b_2 subtitles = new b_2(new Parser());
    queue(subtitles, "bad".getBytes(StandardCharsets.UTF_8), 0, Format.OFFSET_SAMPLE_RELATIVE);
    await(() -> subtitles.decodeThread.isAlive() ? null : subtitles);
    SubtitleDecoderException thrown =
        assertThrows(SubtitleDecoderException.class, subtitles::dequeueOutputBuffer);
    assertTrue(thrown.getCause() instanceof IllegalArgumentException);
  }
}
