// Stand-in for minified library code: the image decoder, handing on to BitmapFactory.
package b0;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.media3.exoplayer.image.ImageDecoderException;

public final class BitmapFactoryDecoder {

  public static Bitmap decode(byte[] data, int length) throws ImageDecoderException {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
    if (bitmap == null) {
      throw new ImageDecoderException("Could not decode image data with BitmapFactory", null);
    }
    return bitmap;
  }
}
