// Stand-in for minified library code: state and argument checks, handing on to Media3's Assertions.
package t0;

import androidx.media3.common.util.Assertions;

public final class a_2 {

  public static void i(boolean expression) {
    Assertions.checkState(expression);
  }

  public static void c(boolean expression) {
    Assertions.checkArgument(expression);
  }
}
