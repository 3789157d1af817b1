// Stand-in for minified library code: the image decoder, handing on to BitmapFactory.
package b0;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class b_2 {

  public static Bitmap b(byte[] data, int length) throws d1.d_2 {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
    if (bitmap == null) {
      throw new d1.d_2("Could not decode image data with BitmapFactory", null);
    }
    return bitmap;
  }
}
