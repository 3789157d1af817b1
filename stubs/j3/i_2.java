// Stand-in for minified library code: a value object made with an int (d1.c_2's shared instance).
package j3;

public final class i_2 {

  public final int a;

  public i_2(int value) {
    a = value;
  }
}
