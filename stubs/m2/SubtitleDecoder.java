// Stand-in for minified library code: the subtitle decoder interface.
package m2;

import androidx.media3.extractor.text.SubtitleInputBuffer;

public interface SubtitleDecoder extends w0.Decoder {

  void setPositionUs(long positionUs);

  void queueInputBuffer(SubtitleInputBuffer inputBuffer);
}
