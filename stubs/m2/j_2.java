// Stand-in for minified library code: the subtitle parser a decoder's caller hands in.
package m2;

public interface j_2 {

  void reset();

  e_2 q(byte[] data, int offset, int length);
}
