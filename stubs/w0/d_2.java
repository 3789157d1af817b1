// Stand-in for minified library code: the decoder exception.
package w0;

public class d_2 extends Exception {

  public d_2(String message, Throwable cause) {
    super(message, cause);
  }
}
