package d1;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import m2.j_2;

/**
 * Decoder running its decode loop on its own thread: for n == 0 it decodes images through
 * b0.b_2, otherwise subtitles through j_2.
 */
public final class b_2 implements m2.f_2, w0.c_2 {

  // Input buffer handed out by f() and not yet queued.
  public w0.f_2 i;
  // Pending exception from the decode loop, thrown at the next API call.
  public w0.d_2 j;
  // Set by flush().
  public boolean k;
  // Set once released.
  public boolean l;
  // 0 for image decoding, otherwise subtitle decoding.
  public int n;
  public Object o;
  // Lock protecting the other fields.
  public final Object b = new Object();
  // Output start time; buffers before it are marked to be skipped.
  public long m = -9223372036854775807L;
  /**
   * Queued input awaiting decode, in FIFO order.
   */
  public final ArrayDeque<w0.f_2> c = new ArrayDeque<>();
  /**
   * Decoded output ready to be taken by d(), in FIFO order.
   */
  public final ArrayDeque<w0.g> d = new ArrayDeque<>();
  /**
   * e and g form a stack of free input buffers, and f and h a stack of free output buffers. g and
   * h count the free entries.
   */
  public final w0.f_2[] e;
  public int g;
  public final w0.g[] f;
  public int h;
  public final w0.h_2 a;

  public b_2(j_2 parser) {
    this(1, new m2.h_2[2], new m2.d_2[2]);
    // Holds because the private constructor filled every slot. Each subtitle input buffer then
    // gets a capacity of 1024.
    t0.a_2.i(g == e.length);
    for (w0.f_2 inputBuffer : e) {
      inputBuffer.h(1024);
    }
    this.o = parser;
  }

  public b_2(b0.b_2 imageDecoder) {
    this(0, new w0.f_2[1], new a_2[1]);
    this.o = imageDecoder;
  }

  public b_2(w0.f_2[] inputBuffers, w0.g[] outputBuffers) {
    this(0, inputBuffers, outputBuffers);
  }

  /**
   * The given arrays are filled in place, replacing their contents. The decode thread starts last,
   * after the buffers exist.
   */
  private b_2(int mode, w0.f_2[] inputBuffers, w0.g[] outputBuffers) {
    n = mode;
    e = inputBuffers;
    g = inputBuffers.length;
    for (int index = 0; index < g; index++) {
      w0.f_2 inputBuffer;
      switch (n) {
        case 0:
          inputBuffer = new w0.f_2(1);
          break;
        default:
          inputBuffer = new m2.h_2(1);
          break;
      }
      e[index] = inputBuffer;
    }
    f = outputBuffers;
    h = outputBuffers.length;
    for (int index = 0; index < h; index++) {
      w0.g outputBuffer;
      switch (n) {
        case 0:
          outputBuffer = new a_2(this);
          break;
        default:
          outputBuffer = new m2.d_2(this);
          break;
      }
      f[index] = outputBuffer;
    }
    a = new w0.h_2(this);
    a.start();
  }

  /**
   * Sets the release flag, wakes the loop and waits for the thread to end. On interrupt the flag
   * is restored and the method returns early.
   */
  @Override
  public final void a() {
    synchronized (b) {
      l = true;
      b.notify();
    }

    try {
      a.join();
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public final void b(long startTimeUs) {
    synchronized (b) {
      // A start time may only be set while all input buffers are free, or after a flush.
      t0.a_2.i(g == e.length || k);
      m = startTimeUs;
    }
  }

  @Override
  public void c(long positionUs) {}

  @Override
  public final void e(m2.h_2 inputBuffer) {
    k(inputBuffer);
  }

  /**
   * Returns null when no input buffer is free. Only one buffer may be out at a time, and any
   * pending decode error is thrown first.
   */
  @Override
  public final Object f() {
    try {
      w0.f_2 inputBuffer;
      synchronized (b) {
        w0.d_2 pending = j;
        if (pending != null) {
          throw pending;
        }
        t0.a_2.i(i == null);
        if (g == 0) {
          inputBuffer = null;
        } else {
          inputBuffer = e[--g];
        }
        i = inputBuffer;
      }
      return inputBuffer;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns held and queued input to the free stack and releases undelivered output. k makes the
   * next decode reset the parser and drops any output decoded meanwhile.
   */
  @Override
  public final void flush() {
    synchronized (b) {
      k = true;
      w0.f_2 dequeuedInputBuffer = i;
      if (dequeuedInputBuffer != null) {
        dequeuedInputBuffer.f();
        e[g++] = dequeuedInputBuffer;
        i = null;
      }
      while (!c.isEmpty()) {
        w0.f_2 inputBuffer = c.removeFirst();
        inputBuffer.f();
        e[g++] = inputBuffer;
      }
      while (!d.isEmpty()) {
        d.removeFirst().g();
      }
    }
  }

  /**
   * Create an exception for the error during decoding the buffer.
   */
  public final w0.d_2 g(Throwable error) {
    switch (n) {
      case 0:
        return new d_2("Unexpected decode error", error);
      default:
        return new m2.g("Unexpected decode error", error);
    }
  }

  /**
   * Decodes the input buffer into the output buffer; returns the decode exception, or null.
   */
  public final w0.d_2 h(w0.f_2 inputBuffer, w0.g outputBuffer, boolean resetParser) {
    switch (n) {
      case 0:
        {
          a_2 frameBuffer = (a_2) outputBuffer;
          d_2 exception;
          try {
            ByteBuffer inputBufferData = inputBuffer.i;
            t0.a_2.i(inputBufferData.hasArray());
            // The decoder reads from the start of the backing array, so the offset must be 0.
            t0.a_2.c(inputBufferData.arrayOffset() == 0);
            frameBuffer.i = b0.b_2.b(inputBufferData.array(), inputBufferData.remaining());
            frameBuffer.g = inputBuffer.k;
            exception = null;
          } catch (d_2 e) {
            exception = e;
          }
          return exception;
        }
      default:
        {
          m2.h_2 subtitleInputBuffer = (m2.h_2) inputBuffer;
          m2.d_2 subtitleOutputBuffer = (m2.d_2) outputBuffer;
          m2.g exception;
          try {
            if (false) {
              throw (m2.g) null;
            }
            ByteBuffer inputBufferData = subtitleInputBuffer.i;
            byte[] inputData = inputBufferData.array();
            int inputSize = inputBufferData.limit();
            j_2 parser = (j_2) o;
            if (resetParser) {
              parser.reset();
            }
            m2.e_2 subtitle = parser.q(inputData, 0, inputSize);
            long inputTime = subtitleInputBuffer.k;
            long inputOffset = subtitleInputBuffer.n;
            subtitleOutputBuffer.g = inputTime;
            subtitleOutputBuffer.i = subtitle;
            // Long.MAX_VALUE in n means no separate offset, and the input time is used instead.
            subtitleOutputBuffer.j = inputOffset != Long.MAX_VALUE ? inputOffset : inputTime;
            subtitleOutputBuffer.h = false;
            exception = null;
          } catch (m2.g e) {
            exception = e;
          }
          return exception;
        }
    }
  }

  /** Runs one step of the decode loop on the thread a; false once it should stop. */
  public final boolean i() throws InterruptedException {
    w0.f_2 inputBuffer;
    w0.g outputBuffer;
    boolean shouldHaltOnFailedDecode;
    synchronized (b) {
      // Waits until released, or until there is queued input and a free output buffer.
      while (!l && !(!c.isEmpty() && h > 0)) {
        b.wait();
      }
      if (l) {
        return false;
      }
      inputBuffer = c.removeFirst();
      outputBuffer = f[--h];
      // The flush flag is consumed here and becomes resetParser for this buffer only.
      shouldHaltOnFailedDecode = k;
      k = false;
    }

    if (inputBuffer.e(4)) {
      outputBuffer.b(4);
    } else {
      outputBuffer.g = inputBuffer.k;
      if (inputBuffer.e(134217728)) {
        outputBuffer.b(134217728);
      }
      long timeUs = inputBuffer.k;
      boolean decodeOccurred;
      synchronized (b) {
        // -9223372036854775807 (Long.MIN_VALUE + 1) means no start time. Buffers earlier than m
        // are still decoded but marked h so they are not delivered.
        decodeOccurred = m == -9223372036854775807L || timeUs >= m;
      }
      if (!decodeOccurred) {
        outputBuffer.h = true;
      }

      w0.d_2 exception;
      try {
        exception = h(inputBuffer, outputBuffer, shouldHaltOnFailedDecode);
      } catch (RuntimeException error) {
        exception = g(error);
      } catch (OutOfMemoryError error) {
        exception = g(error);
      }
      if (exception != null) {
        synchronized (b) {
          j = exception;
        }
        return false;
      }
    }

    synchronized (b) {
      // Output from before a flush, or marked to skip, is released instead of queued.
      if (k) {
        outputBuffer.g();
      } else if (outputBuffer.h) {
        outputBuffer.g();
      } else {
        d.addLast(outputBuffer);
      }
      inputBuffer.f();
      e[g++] = inputBuffer;
    }

    return true;
  }

  @Override
  public final w0.g d() {
    try {
      synchronized (b) {
        w0.d_2 pending = j;
        if (pending != null) {
          throw pending;
        }
        if (!d.isEmpty()) {
          return d.removeFirst();
        }
      }
      return null;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /** Queues an input buffer obtained from f() and wakes the decode loop if it can run. */
  public final void k(w0.f_2 inputBuffer) {
    try {
      synchronized (b) {
        w0.d_2 pending = j;
        if (pending != null) {
          throw pending;
        }
        // Only the buffer last handed out by f may be queued.
        t0.a_2.c(inputBuffer == i);
        c.addLast(inputBuffer);
        if (!c.isEmpty() && h > 0) {
          b.notify();
        }
        i = null;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Releases the output buffer and makes it available for decoding.
   */
  public final void l(w0.g outputBuffer) {
    synchronized (b) {
      outputBuffer.f();
      f[h++] = outputBuffer;
      if (!c.isEmpty() && h > 0) {
        b.notify();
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
