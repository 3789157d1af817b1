/*
 * Declares a single constant: an i_2 built with 10, shared by every implementor.
 */
package d1;

import j3.i_2;

public interface c_2 {
  i_2 a = new i_2(10);
}
