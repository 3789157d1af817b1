// Stand-in for minified library code: the decoder interface, in the one untyped form that serves
// both kinds of d1.b_2 (Media3's own Decoder is typed by its buffers, and the two kinds differ).
package w0;

import androidx.media3.decoder.DecoderOutputBuffer;

/**
 * Lacks Media3's getName and queueInputBuffer methods.
 */
public interface Decoder {

  void release();

  void setOutputStartTimeUs(long outputStartTimeUs);

  Object dequeueInputBuffer();

  DecoderOutputBuffer dequeueOutputBuffer();

  void flush();
}
