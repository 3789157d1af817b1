// Stand-in for minified library code: the decoder's thread, running its decode loop.
package w0;

public final class h_2 extends Thread {

  private final d1.b_2 a;

  public h_2(d1.b_2 decoder) {
    super("ExoPlayer:SimpleDecoder");
    a = decoder;
  }

  @Override
  public void run() {
    try {
      while (a.i()) {}
    } catch (InterruptedException interrupted) {
      // An interruption ends the thread.
    }
  }
}
