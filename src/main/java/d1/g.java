package d1;

/**
 * Plain mutable holder with no logic, whose fields start at 0, 0 and null.
 */
public final class g {

  public int a;

  public long b;

  public Object c;
}
