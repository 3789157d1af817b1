// Stand-in for minified library code: the subtitle decoder interface.
package m2;

public interface f_2 extends w0.c_2 {

  void c(long positionUs);

  void e(h_2 inputBuffer);
}
