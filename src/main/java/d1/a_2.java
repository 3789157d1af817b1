package d1;

import android.graphics.Bitmap;
import androidx.media3.decoder.DecoderOutputBuffer;

/**
 * Output buffer holding a decoded frame.
 */
public final class a_2 extends DecoderOutputBuffer {

  public Bitmap bitmap;

  public final b_2 owner;

  public a_2(b_2 owner) {
    this.owner = owner;
  }

  /**
   * Clears the frame and the inherited state so the buffer can be handed out again.
   */
  @Override
  public final void clear() {
    bitmap = null;
    setFlags(0);
    timeUs = 0L;
    shouldBeSkipped = false;
  }

  @Override
  public final void release() {
    // Hands the buffer back to the decoder that owns it.
    owner.releaseOutputBuffer(this);
  }
}
