/*
 * Drives the Hermes sampling profiler for JS hang reports and merges its trace dumps. All public
 * entry points synchronize on one static lock, which guards the current profiler, the isProfiling
 * flag and the buffer of traces. Between startProfiling and stopProfiling, sample does not toggle
 * the profiler: dumpProfile writes the running profile, keeps its JSON in the buffer and returns
 * it. stopProfiling then dumps a final trace and uses mergeTraces to combine the buffered traces
 * with it in a single file. Outside a profiling window, sample enables the profiler for the
 * requested time, dumps and reads the trace, and deletes its temporary file.
 */
package io.sentry.react;

import com.facebook.hermes.instrumentation.HermesSamplingProfiler;

import io.sentry.ScopesAdapter;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hermes sampling profiler adapter and trace merging helper for RN Android JS hangs. */
final class RNSentryHermesSampler {
  /**
   * Seam over the static Hermes profiler calls, which setProfiler can replace.
   */
  interface Profiler {

    void enable();

    void disable();

    void dumpSampledTraceToFile(final @NotNull String outputFilePath);
  }

  /**
   * Trace JSON plus a flag that is true when it came from a dump of a running profiling window
   * rather than a fresh short sample.
   */
  static final class Trace {

    final @NotNull String json;
    final boolean fromProfile;

    Trace(final @NotNull String json, final boolean fromProfile) {
      this.json = json;
      this.fromProfile = fromProfile;
    }
  }

  /**
   * Guards profiler, isProfiling and profileTraces. dumpProfile and disableQuietly do not take it
   * themselves and are only called while it is held.
   */
  private static final @NotNull Object lock = new Object();
  private static final @NotNull Profiler hermesProfiler =
      new Profiler() {
        @Override
        public void enable() {
          HermesSamplingProfiler.enable();
        }

        @Override
        public void disable() {
          HermesSamplingProfiler.disable();
        }

        @Override
        public void dumpSampledTraceToFile(final @NotNull String outputFilePath) {
          HermesSamplingProfiler.dumpSampledTraceToFile(outputFilePath);
        }
      };

  private static @NotNull Profiler profiler = hermesProfiler;
  /**
   * True only between startProfiling and stopProfiling, disableProfiling or setProfiler, and
   * switches sample into dump-only mode.
   */
  private static boolean isProfiling = false;

  // Traces dumped while profiling; they are merged into the final profile by mergeTraces.
  private static final @NotNull List<String> profileTraces = new ArrayList<>();

  private RNSentryHermesSampler() {}

  /** Starts a profiling window. */
  static void startProfiling() {
    synchronized (lock) {
      profileTraces.clear();
      // Disabling before enabling restarts the profiler even if it was already running.
      profiler.disable();
      profiler.enable();
      isProfiling = true;
    }
  }

  /** Ends the profiling window and returns a profile covering the time since the start. */
  static @NotNull File stopProfiling(final @NotNull File dir) throws IOException {
    synchronized (lock) {
      // Taking a copy and clearing the buffer first leaves no stale traces for the next window,
      // even if the dump or merge below throws.
      isProfiling = false;
      final List<String> bufferedTraces = new ArrayList<>(profileTraces);
      profileTraces.clear();

      profiler.disable();
      final File traceFile = File.createTempFile("sampling-profiler-trace", ".cpuprofile", dir);
      profiler.dumpSampledTraceToFile(traceFile.getPath());

      // With no buffered traces the final dump is returned as is. Otherwise the dump is appended
      // last and the merged JSON overwrites the same file.
      if (!bufferedTraces.isEmpty()) {
        bufferedTraces.add(RNSentryModuleImpl.readStringFromFile(traceFile));
        try {
          // If merging fails, the file keeps the final dump alone, as written by the profiler.
          writeStringToFile(traceFile, mergeTraces(bufferedTraces));
        } catch (JSONException e) {
          // Best effort: keep the last dumped trace unmerged.
          ScopesAdapter.getInstance()
              .getOptions()
              .getLogger()
              .log(SentryLevel.WARNING, "Failed to merge the Hermes traces of the JS hangs.", e);
        }
      }
      return traceFile;
    }
  }

  /** Stops profiling and drops the buffered traces. */
  static void disableProfiling() {
    synchronized (lock) {
      isProfiling = false;
      profileTraces.clear();
      profiler.disable();
    }
  }

  /**
   * Samples the Hermes sampling profiler for a JS hang report. While profiling, this returns a
   * dump of the running profile. Otherwise it enables the profiler for durationMs and returns
   * local JSON trace contents, or null on failure.
   */
  static @Nullable Trace sample(
      final long durationMs, final @NotNull File dir) {
    synchronized (lock) {
      // During a profiling window the running profile is dumped without disabling it, which would
      // end the window.
      if (isProfiling) {
        return dumpProfile(dir);
      }

      File traceFile = null;
      // Set only while the profiler is enabled by this call, so a failure before enabling or after
      // disabling does not touch its state.
      boolean disableOnError = false;
      try {
        traceFile = File.createTempFile("sentry-js-hang", ".cpuprofile", dir);
        profiler.enable();
        disableOnError = true;
        try {
          Thread.sleep(durationMs);
        } catch (InterruptedException e) {
          // An interrupt ends the wait early. The flag is restored and the shorter sample is still
          // dumped.
          Thread.currentThread().interrupt();
        }
        profiler.disable();
        disableOnError = false;
        profiler.dumpSampledTraceToFile(traceFile.getPath());
        return new Trace(RNSentryModuleImpl.readStringFromFile(traceFile), false);
      } catch (Throwable t) {
        if (disableOnError) {
          disableQuietly();
        }
        // Any failure gives null, and the caller reports the hang without frames.
        return null;
      } finally {
        // The temporary file is deleted on every path, because the trace has already been read
        // into memory.
        if (traceFile != null) {
          traceFile.delete();
        }
      }
    }
  }

  private static @Nullable Trace dumpProfile(final @NotNull File dir) {
    File traceFile = null;
    try {
      traceFile = File.createTempFile("sentry-js-hang", ".cpuprofile", dir);
      profiler.dumpSampledTraceToFile(traceFile.getPath());
      final String json = RNSentryModuleImpl.readStringFromFile(traceFile);
      // The JSON is kept for stopProfiling, so each hang dump adds to the merged profile.
      profileTraces.add(json);
      return new Trace(json, true);
    } catch (Throwable t) {
      return null;
    } finally {
      if (traceFile != null) {
        traceFile.delete();
      }
    }
  }

  // Each trace's frame ids are shifted into a disjoint range, and the samples are concatenated in
  // list order.
  static @NotNull String mergeTraces(final @NotNull List<String> traceJsons) throws JSONException {
    // Every trace's frame ids are shifted by an offset that grows with each trace, so ids from
    // different traces never collide. For example, if the first trace has frames 1 and 2, the
    // offset becomes 3, and frame 1 of the second trace becomes 4, with its samples' sf values
    // also raised by 3.
    final JSONArray mergedSamples = new JSONArray();
    final JSONObject mergedFrames = new JSONObject();
    // The first parsed trace supplies every other top-level field, and only its samples and
    // stackFrames are replaced.
    JSONObject base = null;
    long frameOffset = 0L;
    for (final String json : traceJsons) {
      final JSONObject trace = new JSONObject(json);
      if (base == null) {
        base = trace;
      }
      final JSONArray samples = trace.optJSONArray("samples");
      final int sampleCount = samples != null ? samples.length() : 0;
      for (int i = 0; i < sampleCount; i++) {
        // Samples are copied before sf is rewritten, and a sample without sf throws JSONException.
        final JSONObject sample = new JSONObject(samples.getJSONObject(i).toString());
        sample.put("sf", sample.getLong("sf") + frameOffset);
        mergedSamples.put(sample);
      }
      final JSONObject frames = trace.optJSONObject("stackFrames");
      if (frames == null) {
        continue;
      }
      // The next offset is one past the largest shifted id seen so far. A trace without
      // stackFrames leaves the offset unchanged, but its samples are still added.
      long maxOffset = frameOffset;
      final Iterator<String> keys = frames.keys();
      while (keys.hasNext()) {
        final String id = keys.next();
        final JSONObject frame = new JSONObject(frames.getJSONObject(id).toString());
        if (frame.has("parent")) {
          // Parent links get the same shift so each chain still points into the same trace's
          // frames.
          frame.put("parent", frame.getLong("parent") + frameOffset);
        }
        // Frame keys must be decimal numbers. Anything else throws NumberFormatException, which is
        // not the JSONException that stopProfiling catches.
        final long newId = Long.parseLong(id) + frameOffset;
        mergedFrames.put(String.valueOf(newId), frame);
        maxOffset = Math.max(maxOffset, newId + 1);
      }
      frameOffset = maxOffset;
    }
    if (base == null) {
      return traceJsons.get(traceJsons.size() - 1);
    }
    base.put("samples", mergedSamples);
    base.put("stackFrames", mergedFrames);
    return base.toString();
  }

  private static void writeStringToFile(final @NotNull File file, final @NotNull String contents)
      throws IOException {
    try (final Writer writer = new FileWriter(file)) {
      writer.write(contents);
    }
  }

  private static void disableQuietly() {
    try {
      profiler.disable();
    } catch (Throwable t) {
      // Best effort only.
    }
  }

  /**
   * Passing null restores the Hermes profiler. Any profiling window in progress is dropped without
   * disabling the old profiler.
   */
  static void setProfiler(final @Nullable Profiler profiler) {
    synchronized (lock) {
      RNSentryHermesSampler.profiler = profiler != null ? profiler : hermesProfiler;
      isProfiling = false;
      profileTraces.clear();
    }
  }
}
