// Stand-in for minified library code: the decoder's thread, running its decode loop.
package w0;

public final class DecoderThread extends Thread {

  private final d1.b_2 decoder;

  public DecoderThread(d1.b_2 decoder) {
    super("ExoPlayer:SimpleDecoder");
    this.decoder = decoder;
  }

  @Override
  public void run() {
    // Media3's decode loop rethrows interruption as IllegalStateException instead.
    try {
      while (decoder.decodeNext()) {}
    } catch (InterruptedException interrupted) {
      // An interruption ends the thread.
    }
  }
}
