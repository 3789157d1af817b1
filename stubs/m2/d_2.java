// Stand-in for minified library code: a subtitle decoder output buffer owned by a decoder.
package m2;

public final class d_2 extends w0.g {

  public e_2 i;

  public long j;

  private final d1.b_2 k;

  public d_2(d1.b_2 owner) {
    k = owner;
  }

  @Override
  public void f() {
    super.f();
    i = null;
  }

  @Override
  public void g() {
    k.l(this);
  }
}
