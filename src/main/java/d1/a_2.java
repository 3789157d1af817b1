package d1;

import android.graphics.Bitmap;

/**
 * Output buffer holding a decoded frame.
 */
public final class a_2 extends w0.g {

  public Bitmap i;

  public final b_2 j;

  public a_2(b_2 owner) {
    this.j = owner;
  }

  /**
   * Clears the frame and the inherited state so the buffer can be handed out again.
   */
  @Override
  public final void f() {
    i = null;
    f = 0;
    g = 0L;
    h = false;
  }

  @Override
  public final void g() {
    // Hands the buffer back to the decoder that owns it.
    j.l(this);
  }
}
