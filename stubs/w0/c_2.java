// Stand-in for minified library code: the decoder interface.
package w0;

public interface c_2 {

  void a();

  void b(long outputStartTimeUs);

  Object f();

  g d();

  void flush();
}
