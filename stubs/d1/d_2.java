// Stand-in for minified library code: the image decoder exception.
package d1;

public class d_2 extends w0.d_2 {

  public d_2(String message, Throwable cause) {
    super(message, cause);
  }
}
