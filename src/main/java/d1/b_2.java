package d1;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Assertions;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.DecoderOutputBuffer;
import androidx.media3.exoplayer.image.ImageDecoderException;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleDecoderException;
import androidx.media3.extractor.text.SubtitleInputBuffer;
import androidx.media3.extractor.text.SubtitleParser;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Decoder running its decode loop on its own thread: for mode 0 it decodes images through
 * b0.BitmapFactoryDecoder, otherwise subtitles through a SubtitleParser.
 */
public final class b_2 implements m2.SubtitleDecoder, w0.Decoder {

  // Input buffer handed out by dequeueInputBuffer() and not yet queued.
  public DecoderInputBuffer dequeuedInputBuffer;
  // Pending exception from the decode loop, thrown at the next API call.
  public DecoderException exception;
  // Set by flush().
  public boolean flushed;
  // Set once released.
  public boolean released;
  // 0 for image decoding, otherwise subtitle decoding.
  public int mode;
  public Object delegate;
  // Lock protecting the other fields.
  public final Object lock = new Object();
  // Output start time; buffers before it are marked to be skipped.
  public long outputStartTimeUs = C.TIME_UNSET;
  /**
   * Queued input awaiting decode, in FIFO order.
   */
  public final ArrayDeque<DecoderInputBuffer> queuedInputBuffers = new ArrayDeque<>();
  /**
   * Decoded output ready to be taken by dequeueOutputBuffer(), in FIFO order.
   */
  public final ArrayDeque<DecoderOutputBuffer> queuedOutputBuffers = new ArrayDeque<>();
  /**
   * availableInputBuffers and availableOutputBuffers are stacks of free buffers, and the two
   * counts count their free entries.
   */
  public final DecoderInputBuffer[] availableInputBuffers;
  public int availableInputBufferCount;
  public final DecoderOutputBuffer[] availableOutputBuffers;
  public int availableOutputBufferCount;
  public final w0.DecoderThread decodeThread;

  public b_2(SubtitleParser parser) {
    this(1, new SubtitleInputBuffer[2], new m2.SubtitleOutputBuffer[2]);
    // Holds because the private constructor filled every slot. Each subtitle input buffer then
    // gets a capacity of 1024.
    Assertions.checkState(availableInputBufferCount == availableInputBuffers.length);
    for (DecoderInputBuffer inputBuffer : availableInputBuffers) {
      inputBuffer.ensureSpaceForWrite(1024);
    }
    this.delegate = parser;
  }

  public b_2(b0.BitmapFactoryDecoder imageDecoder) {
    this(0, new DecoderInputBuffer[1], new a_2[1]);
    this.delegate = imageDecoder;
  }

  public b_2(DecoderInputBuffer[] inputBuffers, DecoderOutputBuffer[] outputBuffers) {
    this(0, inputBuffers, outputBuffers);
  }

  /**
   * The given arrays are filled in place, replacing their contents. The decode thread starts last,
   * after the buffers exist.
   */
  private b_2(int mode, DecoderInputBuffer[] inputBuffers, DecoderOutputBuffer[] outputBuffers) {
    this.mode = mode;
    availableInputBuffers = inputBuffers;
    availableInputBufferCount = inputBuffers.length;
    for (int index = 0; index < availableInputBufferCount; index++) {
      DecoderInputBuffer inputBuffer;
      switch (this.mode) {
        case 0:
          inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
          break;
        default:
          inputBuffer = new SubtitleInputBuffer();
          break;
      }
      availableInputBuffers[index] = inputBuffer;
    }
    availableOutputBuffers = outputBuffers;
    availableOutputBufferCount = outputBuffers.length;
    for (int index = 0; index < availableOutputBufferCount; index++) {
      DecoderOutputBuffer outputBuffer;
      switch (this.mode) {
        case 0:
          outputBuffer = new a_2(this);
          break;
        default:
          outputBuffer = new m2.SubtitleOutputBuffer(this);
          break;
      }
      availableOutputBuffers[index] = outputBuffer;
    }
    decodeThread = new w0.DecoderThread(this);
    decodeThread.start();
  }

  /**
   * Sets the release flag, wakes the loop and waits for the thread to end. On interrupt the flag
   * is restored and the method returns early.
   */
  @Override
  public final void release() {
    synchronized (lock) {
      released = true;
      lock.notify();
    }

    try {
      decodeThread.join();
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public final void setOutputStartTimeUs(long startTimeUs) {
    synchronized (lock) {
      // A start time may only be set while all input buffers are free, or after a flush.
      Assertions.checkState(availableInputBufferCount == availableInputBuffers.length || flushed);
      outputStartTimeUs = startTimeUs;
    }
  }

  @Override
  public void setPositionUs(long positionUs) {}

  @Override
  public final void queueInputBuffer(SubtitleInputBuffer inputBuffer) {
    queueBuffer(inputBuffer);
  }

  /**
   * Returns null when no input buffer is free. Only one buffer may be out at a time, and any
   * pending decode error is thrown first.
   */
  @Override
  public final Object dequeueInputBuffer() {
    try {
      DecoderInputBuffer inputBuffer;
      synchronized (lock) {
        DecoderException pending = exception;
        if (pending != null) {
          throw pending;
        }
        Assertions.checkState(dequeuedInputBuffer == null);
        if (availableInputBufferCount == 0) {
          inputBuffer = null;
        } else {
          inputBuffer = availableInputBuffers[--availableInputBufferCount];
        }
        dequeuedInputBuffer = inputBuffer;
      }
      return inputBuffer;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns held and queued input to the free stack and releases undelivered output. flushed makes
   * the next decode reset the parser and drops any output decoded meanwhile.
   */
  @Override
  public final void flush() {
    synchronized (lock) {
      flushed = true;
      DecoderInputBuffer dequeuedInputBuffer = this.dequeuedInputBuffer;
      if (dequeuedInputBuffer != null) {
        dequeuedInputBuffer.clear();
        availableInputBuffers[availableInputBufferCount++] = dequeuedInputBuffer;
        this.dequeuedInputBuffer = null;
      }
      while (!queuedInputBuffers.isEmpty()) {
        DecoderInputBuffer inputBuffer = queuedInputBuffers.removeFirst();
        inputBuffer.clear();
        availableInputBuffers[availableInputBufferCount++] = inputBuffer;
      }
      while (!queuedOutputBuffers.isEmpty()) {
        queuedOutputBuffers.removeFirst().release();
      }
    }
  }

  /**
   * Create an exception for the error during decoding the buffer.
   */
  public final DecoderException createUnexpectedDecodeException(Throwable error) {
    switch (mode) {
      case 0:
        return new ImageDecoderException("Unexpected decode error", error);
      default:
        return new SubtitleDecoderException("Unexpected decode error", error);
    }
  }

  /**
   * Decodes the input buffer into the output buffer; returns the decode exception, or null.
   */
  public final DecoderException decode(DecoderInputBuffer inputBuffer, DecoderOutputBuffer outputBuffer, boolean resetParser) {
    switch (mode) {
      case 0:
        {
          a_2 frameBuffer = (a_2) outputBuffer;
          ImageDecoderException exception;
          try {
            ByteBuffer inputBufferData = inputBuffer.data;
            Assertions.checkState(inputBufferData.hasArray());
            // The decoder reads from the start of the backing array, so the offset must be 0.
            Assertions.checkArgument(inputBufferData.arrayOffset() == 0);
            frameBuffer.bitmap = b0.BitmapFactoryDecoder.decode(inputBufferData.array(), inputBufferData.remaining());
            frameBuffer.timeUs = inputBuffer.timeUs;
            exception = null;
          } catch (ImageDecoderException e) {
            exception = e;
          }
          return exception;
        }
      default:
        {
          SubtitleInputBuffer subtitleInputBuffer = (SubtitleInputBuffer) inputBuffer;
          m2.SubtitleOutputBuffer subtitleOutputBuffer = (m2.SubtitleOutputBuffer) outputBuffer;
          ByteBuffer inputBufferData = subtitleInputBuffer.data;
          byte[] inputData = inputBufferData.array();
          int inputSize = inputBufferData.limit();
          SubtitleParser parser = (SubtitleParser) delegate;
          if (resetParser) {
            parser.reset();
          }
          Subtitle subtitle = parser.parseToLegacySubtitle(inputData, 0, inputSize);
          long inputTime = subtitleInputBuffer.timeUs;
          long inputOffset = subtitleInputBuffer.subsampleOffsetUs;
          subtitleOutputBuffer.timeUs = inputTime;
          subtitleOutputBuffer.subtitle = subtitle;
          // OFFSET_SAMPLE_RELATIVE means no separate offset, and the input time is used instead.
          subtitleOutputBuffer.subsampleOffsetUs = inputOffset != Format.OFFSET_SAMPLE_RELATIVE ? inputOffset : inputTime;
          subtitleOutputBuffer.shouldBeSkipped = false;
          return null;
        }
    }
  }

  /** Runs one step of the decode loop on the decode thread; false once it should stop. */
  public final boolean decodeNext() throws InterruptedException {
    DecoderInputBuffer inputBuffer;
    DecoderOutputBuffer outputBuffer;
    boolean resetParser;
    synchronized (lock) {
      // Waits until released, or until there is queued input and a free output buffer.
      while (!released && !(!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0)) {
        lock.wait();
      }
      if (released) {
        return false;
      }
      inputBuffer = queuedInputBuffers.removeFirst();
      outputBuffer = availableOutputBuffers[--availableOutputBufferCount];
      // The flush flag is consumed here and becomes resetParser for this buffer only.
      resetParser = flushed;
      flushed = false;
    }

    if (inputBuffer.isEndOfStream()) {
      outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
    } else {
      outputBuffer.timeUs = inputBuffer.timeUs;
      if (inputBuffer.isFirstSample()) {
        outputBuffer.addFlag(C.BUFFER_FLAG_FIRST_SAMPLE);
      }
      long timeUs = inputBuffer.timeUs;
      boolean atOrAfterStartTime;
      synchronized (lock) {
        // C.TIME_UNSET means no start time. Buffers earlier than outputStartTimeUs
        // are still decoded but marked shouldBeSkipped so they are not delivered.
        atOrAfterStartTime = outputStartTimeUs == C.TIME_UNSET || timeUs >= outputStartTimeUs;
      }
      if (!atOrAfterStartTime) {
        outputBuffer.shouldBeSkipped = true;
      }

      DecoderException exception;
      try {
        exception = decode(inputBuffer, outputBuffer, resetParser);
      } catch (RuntimeException error) {
        exception = createUnexpectedDecodeException(error);
      } catch (OutOfMemoryError error) {
        exception = createUnexpectedDecodeException(error);
      }
      if (exception != null) {
        synchronized (lock) {
          this.exception = exception;
        }
        return false;
      }
    }

    synchronized (lock) {
      // Output from before a flush, or marked to skip, is released instead of queued.
      if (flushed) {
        outputBuffer.release();
      } else if (outputBuffer.shouldBeSkipped) {
        outputBuffer.release();
      } else {
        queuedOutputBuffers.addLast(outputBuffer);
      }
      inputBuffer.clear();
      availableInputBuffers[availableInputBufferCount++] = inputBuffer;
    }

    return true;
  }

  @Override
  public final DecoderOutputBuffer dequeueOutputBuffer() {
    try {
      synchronized (lock) {
        DecoderException pending = exception;
        if (pending != null) {
          throw pending;
        }
        if (!queuedOutputBuffers.isEmpty()) {
          return queuedOutputBuffers.removeFirst();
        }
      }
      return null;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /** Queues a buffer obtained from dequeueInputBuffer() and wakes the decode loop if it can run. */
  public final void queueBuffer(DecoderInputBuffer inputBuffer) {
    try {
      synchronized (lock) {
        DecoderException pending = exception;
        if (pending != null) {
          throw pending;
        }
        // Only the buffer last handed out by dequeueInputBuffer may be queued.
        Assertions.checkArgument(inputBuffer == dequeuedInputBuffer);
        queuedInputBuffers.addLast(inputBuffer);
        if (!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0) {
          lock.notify();
        }
        dequeuedInputBuffer = null;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Releases the output buffer and makes it available for decoding.
   */
  public final void releaseOutputBuffer(DecoderOutputBuffer outputBuffer) {
    synchronized (lock) {
      outputBuffer.clear();
      availableOutputBuffers[availableOutputBufferCount++] = outputBuffer;
      if (!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0) {
        lock.notify();
      }
    }
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure makes the cast unchecked, so any throwable escapes without being declared.
    throw (T) thrown;
  }
}
