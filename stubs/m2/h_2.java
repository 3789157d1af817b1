// Stand-in for minified library code: a subtitle decoder input buffer.
package m2;

public final class h_2 extends w0.f_2 {

  // Offset added to the subtitle's times; Long.MAX_VALUE means the buffer's time is used.
  public long n;

  public h_2(int bufferReplacementMode) {
    super(bufferReplacementMode);
  }
}
