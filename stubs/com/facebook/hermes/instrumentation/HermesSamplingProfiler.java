/*
 * Stand-in for Hermes's sampling profiler. There is no Hermes engine here, so no JavaScript stack
 * is ever sampled: a dump writes a trace in Hermes's format with the sampling window and no
 * samples.
 */
package com.facebook.hermes.instrumentation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class HermesSamplingProfiler {
  private static long enabledAtNanos = -1L;
  private static long durationNanos = 0L;

  private HermesSamplingProfiler() {}

  public static synchronized void enable() {
    enabledAtNanos = System.nanoTime();
  }

  public static synchronized void disable() {
    if (enabledAtNanos >= 0) durationNanos = System.nanoTime() - enabledAtNanos;
    enabledAtNanos = -1L;
  }

  public static synchronized void dumpSampledTraceToFile(String filename) {
    long duration = enabledAtNanos >= 0 ? System.nanoTime() - enabledAtNanos : durationNanos;
    try (Writer writer = new FileWriter(filename)) {
      writer.write("{\"traceEvents\":[],\"samples\":[],\"stackFrames\":{},\"durationUs\":"
          + duration / 1000 + "}");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
