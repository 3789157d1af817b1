// Stand-in for minified library code: a decoder input buffer (data, time, flags).
package w0;

import java.nio.ByteBuffer;

public class f_2 {

  // How the data buffer is replaced when it must grow: 0 never, 1 on the heap, 2 direct.
  private final int a;

  public int f;

  public ByteBuffer i;

  public long k;

  public f_2(int bufferReplacementMode) {
    a = bufferReplacementMode;
  }

  public final boolean e(int flag) {
    return (f & flag) == flag;
  }

  public void f() {
    f = 0;
    if (i != null) {
      i.clear();
    }
  }

  /** Makes room for capacity more bytes, keeping what was written. */
  public final void h(int capacity) {
    int position = i == null ? 0 : i.position();
    if (i != null && i.remaining() >= capacity) {
      return;
    }
    if (a != 1 && a != 2) {
      throw new IllegalStateException("Buffer too small (" + position + " + " + capacity + ")");
    }
    ByteBuffer grown =
        a == 1 ? ByteBuffer.allocate(position + capacity) : ByteBuffer.allocateDirect(position + capacity);
    if (i != null) {
      i.flip();
      grown.put(i);
    }
    i = grown;
  }
}
