// Stand-in for minified library code: a decoder output buffer handed back to its owner by g().
package w0;

public abstract class g {

  public int f;

  public long g;

  public boolean h;

  public final void b(int flag) {
    f |= flag;
  }

  public void f() {
    f = 0;
  }

  public abstract void g();
}
