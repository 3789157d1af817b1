// Stand-in for minified library code: the subtitle decoder exception.
package m2;

public class g extends w0.d_2 {

  public g(String message, Throwable cause) {
    super(message, cause);
  }
}
