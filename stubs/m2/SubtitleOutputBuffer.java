// Stand-in for minified library code: a subtitle decoder output buffer owned by a decoder (Media3's
// SubtitleOutputBuffer keeps these fields private, and d1.b_2 sets them directly).
package m2;

import androidx.media3.decoder.DecoderOutputBuffer;
import androidx.media3.extractor.text.Subtitle;

/**
 * Unlike Media3's class, this stub is final and doesn't implement Subtitle.
 */
public final class SubtitleOutputBuffer extends DecoderOutputBuffer {

  public Subtitle subtitle;

  public long subsampleOffsetUs;

  private final d1.b_2 owner;

  public SubtitleOutputBuffer(d1.b_2 owner) {
    this.owner = owner;
  }

  @Override
  public void clear() {
    super.clear();
    subtitle = null;
  }

  @Override
  public void release() {
    owner.releaseOutputBuffer(this);
  }
}
