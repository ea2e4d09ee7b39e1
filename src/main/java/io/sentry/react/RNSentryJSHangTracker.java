/*
 * Watches the JS thread for hangs from a daemon thread and reports each hang as a Sentry event.
 * The watchdog loop repeatedly schedules a small task through the JSThreadScheduler and checks
 * every POLL_INTERVAL_MS whether that task has run. When a task stays pending past the threshold,
 * it samples a stack through the Sampler, turns the Hermes trace JSON into Sentry frames by
 * walking parent links, and hands the event built by createEvent to the Capturer. While the
 * PauseCondition reports paused, the loop only sleeps, and waiting time restarts when it resumes.
 * start and stop are synchronized and allow at most one watchdog thread, which stop interrupts and
 * joins.
 */
package io.sentry.react;

import io.sentry.ILogger;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.DebugImage;
import io.sentry.protocol.DebugMeta;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.SentryThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks JS thread hangs by pinging the JS thread and sampling Hermes from a background watchdog.
 */
final class RNSentryJSHangTracker {
  /**
   * Used as the filename of every JS frame and as the code file of the source-map debug image, so
   * the two match.
   */
  static final @NotNull String BUNDLE_FILE_NAME = "app:///index.android.bundle";
  /**
   * How long a fresh Hermes sample runs once a hang is detected.
   */
  static final long STACK_SAMPLE_WINDOW_MS = 300L;
  /**
   * Sleep between checks, which sets how finely hang time is measured: a hang is noticed at most
   * about one interval after it passes the threshold.
   */
  static final long POLL_INTERVAL_MS = 100L;
  private final @NotNull JSThreadScheduler scheduler;
  private final @NotNull Sampler sampler;
  private final @NotNull Capturer capturer;
  private final @NotNull PauseCondition pauseCondition;
  private final @NotNull ILogger logger;
  /**
   * The current watchdog, or null when stopped. It is read and written only inside synchronized
   * methods.
   */
  private @Nullable Thread thread;

  RNSentryJSHangTracker(
      final @NotNull JSThreadScheduler scheduler,
      final @NotNull Sampler sampler,
      final @NotNull Capturer capturer,
      final @NotNull PauseCondition pauseCondition,
      final @NotNull ILogger logger) {
    this.scheduler = scheduler;
    this.sampler = sampler;
    this.capturer = capturer;
    this.pauseCondition = pauseCondition;
    this.logger = logger;
  }

  synchronized void start(
      final long thresholdMs, final @Nullable String lastDebugId) {
    // Any earlier watchdog is stopped and joined first, so two loops never run at once.
    stop();

    final Thread trackerThread =
        new Thread(
            () -> run(thresholdMs, lastDebugId), "io.sentry.react.js-hang-tracker");
    // As a daemon thread, the watchdog does not keep the process alive.
    trackerThread.setDaemon(true);
    thread = trackerThread;
    trackerThread.start();
  }

  /**
   * Blocks until the watchdog has exited, so no report is captured after stop returns.
   */
  synchronized void stop() {
    final Thread runningThread = thread;
    thread = null;
    if (runningThread == null) {
      return;
    }

    runningThread.interrupt();
    boolean interrupted = false;
    // Keeps joining even if the caller is interrupted, and restores the caller's interrupt flag
    // afterwards.
    while (runningThread.isAlive()) {
      try {
        runningThread.join();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  synchronized boolean isRunning() {
    return thread != null;
  }

  private void run(
      final long thresholdMs, final @Nullable String lastDebugId) {
    // taskPending means a scheduled ping has not run yet. taskCompleted means a ping has run since
    // the last scheduling failure, and hangs are reported only when it is true.
    final AtomicBoolean taskPending = new AtomicBoolean(false);
    final AtomicBoolean taskCompleted = new AtomicBoolean(false);
    // Start time of the pending ping, which is reset after a pause so paused time never counts
    // toward a hang.
    final AtomicLong taskStartedAtNanos = new AtomicLong(0L);
    final Runnable task =
        () -> {
          taskPending.set(false);
          taskCompleted.set(true);
        };
    final long thresholdNanos = TimeUnit.MILLISECONDS.toNanos(thresholdMs);
    boolean wasPaused = false;
    boolean reportedCurrentTask = false;
    try {
      while (!Thread.currentThread().isInterrupted()) {
        // While paused, the loop neither schedules nor reports, but a ping that is already pending
        // stays pending.
        if (pauseCondition.isPaused()) {
          Thread.sleep(POLL_INTERVAL_MS);
          wasPaused = true;
          continue;
        }

        if (wasPaused) {
          taskStartedAtNanos.set(System.nanoTime());
          wasPaused = false;
        }

        // A new ping is queued only after the previous one ran, so at most one ping is
        // outstanding.
        if (!taskPending.get()) {
          taskStartedAtNanos.set(System.nanoTime());
          taskPending.set(true);
          // If scheduling fails, both flags are cleared, so no hang is reported until a later ping
          // actually runs.
          if (!schedule(task)) {
            taskPending.set(false);
            taskCompleted.set(false);
          }
        }

        Thread.sleep(POLL_INTERVAL_MS);

        // The ping ran during the sleep, so the JS thread is responsive and a later hang may be
        // reported again.
        if (!taskPending.get()) {
          reportedCurrentTask = false;
          continue;
        }

        // Reports at most once per pending ping. For example, with a 2000 ms threshold, a ping
        // still pending 2000 ms after it was queued is reported once, and nothing more is reported
        // until it runs.
        if (!reportedCurrentTask
            && taskCompleted.get()
            && (System.nanoTime() - taskStartedAtNanos.get()) >= thresholdNanos) {
          reportHang(thresholdMs, lastDebugId);
          reportedCurrentTask = true;
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Throwable t) {
      logger.log(SentryLevel.WARNING, "JS hang tracker stopped.", t);
    }
  }

  /** Returns false when the task was not queued or scheduling failed. */
  private boolean schedule(final @NotNull Runnable task) {
    try {
      return scheduler.schedule(task);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private void reportHang(
      final long thresholdMs, final @Nullable String lastDebugId) {
    // Sampling can block for the sample window. If stop interrupted the thread meanwhile, the
    // report is dropped.
    final RNSentryHermesSampler.Trace trace = sampler.sample(STACK_SAMPLE_WINDOW_MS);
    if (Thread.currentThread().isInterrupted()) {
      return;
    }

    try {
      final List<SentryStackFrame> frames =
          trace != null ? framesFromHermesTrace(trace.json, trace.fromProfile) : Collections.emptyList();
      capturer.capture(createEvent(thresholdMs, frames, lastDebugId));
    } catch (Throwable t) {
      logger.log(SentryLevel.WARNING, "Failed to report JS thread hang.", t);
    }
  }

  static @NotNull List<SentryStackFrame> framesFromHermesTrace(final @NotNull String traceJson, final boolean fromHangProfile) {
    try {
      final JSONObject trace = new JSONObject(traceJson);
      final JSONArray samples = trace.optJSONArray("samples");
      final JSONObject stackFrames = trace.optJSONObject("stackFrames");
      // Only traces that have both samples and stackFrames can give frames.
      if (samples == null || stackFrames == null) {
        return Collections.emptyList();
      }

      // Profile dumps are searched from the newest sample, fresh samples from the oldest; the
      // first sample that resolves to frames is used.
      for (int i = 0; i < samples.length(); i++) {
        // Profile dumps are walked from the newest sample.
        final JSONObject sample =
            samples.optJSONObject(fromHangProfile ? samples.length() - 1 - i : i);
        if (sample != null) {
          final List<SentryStackFrame> frames = framesFromFrameId(sample.opt("sf"), stackFrames);
          if (!frames.isEmpty()) {
            return frames;
          }
        }
      }
      return Collections.emptyList();
    } catch (JSONException | RuntimeException ignored) {
      // Profiler trace stacks are best-effort, so malformed data should not block hang reporting.
      return Collections.emptyList();
    }
  }

  // Reverse the parent chain so the hung leaf becomes the innermost Sentry frame.
  private static @NotNull List<SentryStackFrame> framesFromFrameId(
      final @Nullable Object frameId, final @NotNull JSONObject stackFrames) {
    final List<SentryStackFrame> frames = new ArrayList<>();
    Object currentFrameId = frameId;
    int resolvedFrames = 0;
    // The step limit equals the number of frames, so a cycle in the parent links cannot loop
    // forever.
    while (currentFrameId != null
        && currentFrameId != JSONObject.NULL
        && resolvedFrames < stackFrames.length()) {
      final JSONObject stackFrame = stackFrames.optJSONObject(String.valueOf(currentFrameId));
      if (stackFrame == null) {
        break;
      }

      final SentryStackFrame frame = frameFromHermesFrame(stackFrame);
      // Frames that are not JavaScript or are the root are skipped, but their parent link is still
      // followed.
      if (frame != null) {
        frames.add(frame);
      }
      currentFrameId = stackFrame.opt("parent");
      resolvedFrames++;
    }
    // The walk runs from leaf to root, so it is reversed to root-first order with the leaf last.
    Collections.reverse(frames);
    return frames;
  }

  static @Nullable SentryStackFrame frameFromHermesFrame(@NotNull final JSONObject stackFrame) {
    final String name = stackFrame.optString("name", null);
    // Only named JavaScript frames other than the root become Sentry frames, and all others give
    // null.
    if (!"JavaScript".equals(stackFrame.optString("category")) || name == null || "[root]".equals(name)) {
      return null;
    }

    final SentryStackFrame sentryStackFrame = new SentryStackFrame();
    sentryStackFrame.setPlatform("javascript");
    sentryStackFrame.setFilename(BUNDLE_FILE_NAME);

    final int declarationTypeStart = name.indexOf('(');
    // Text from the first parenthesis onward is cut off: a name of "render(x)" gives "render", and
    // "(x)" gives an empty name, which is stored as no function.
    final String function =
        declarationTypeStart == -1 ? name : name.substring(0, declarationTypeStart);
    sentryStackFrame.setFunction(function.isEmpty() ? null : function);

    // Bytecode frames carry the bytecode address as the column on line 1.
    if (stackFrame.has("funcVirtAddr") && stackFrame.has("offset")) {
      final long address =
          Long.parseLong(stackFrame.optString("funcVirtAddr"))
              + Long.parseLong(stackFrame.optString("offset"))
              + 1;
      sentryStackFrame.setLineno(1);
      sentryStackFrame.setColno((int) address);
      return sentryStackFrame;
    }

    // Source-position frames use their own line and column when present. Non-numeric values throw,
    // which framesFromHermesTrace turns into an empty list.
    if (stackFrame.has("line")) {
      sentryStackFrame.setLineno(Integer.parseInt(stackFrame.optString("line")));
    }
    if (stackFrame.has("column")) {
      sentryStackFrame.setColno(Integer.parseInt(stackFrame.optString("column")));
    }
    return sentryStackFrame;
  }

  static @NotNull SentryEvent createEvent(
      final long thresholdMs, final @NotNull List<SentryStackFrame> frames, final @Nullable String debugId) {
    final Mechanism mechanism = new Mechanism();
    mechanism.setType("JSHang");
    mechanism.setHandled(true);

    final SentryException exception = new SentryException();
    exception.setType("JS Thread Hang");
    exception.setValue("JS thread blocked for at least " + thresholdMs + " ms.");
    exception.setMechanism(mechanism);
    // Thread id 0 links the exception to the single JavaScript thread created below.
    exception.setThreadId(0L);

    // The same stack trace is attached to the exception and to the JavaScript thread.
    final SentryThread crashedThread = new SentryThread();
    crashedThread.setId(0L);
    crashedThread.setName("JavaScript");
    crashedThread.setCurrent(false);
    crashedThread.setMain(false);

    // An empty frame list leaves both without a stack trace, so no empty trace is sent.
    if (!frames.isEmpty()) {
      final SentryStackTrace exceptionStackTrace = new SentryStackTrace(new ArrayList<>(frames));
      exception.setStacktrace(exceptionStackTrace);
      crashedThread.setStacktrace(exceptionStackTrace);
    }

    final SentryEvent event = new SentryEvent();
    event.setLevel(SentryLevel.ERROR);
    event.setExceptions(Collections.singletonList(exception));
    event.setThreads(Collections.singletonList(crashedThread));

    // Lets the server resolve the bundle frames against the uploaded debug-id source map.
    if (debugId != null) {
      final DebugImage debugImage = new DebugImage();
      debugImage.setType("sourcemap");
      debugImage.setDebugId(debugId);
      debugImage.setCodeFile(BUNDLE_FILE_NAME);
      final DebugMeta debugMeta = new DebugMeta();
      debugMeta.setImages(new ArrayList<>(Collections.singletonList(debugImage)));
      event.setDebugMeta(debugMeta);
    }
    return event;
  }

  interface JSThreadScheduler {
    /**
     * Returns whether the task was queued to run on the JS thread.
     */
    boolean schedule(@NotNull Runnable task);
  }

  interface Sampler {
    /**
     * Returns a trace sampled over roughly durationMs, or null if sampling failed.
     */
    @Nullable RNSentryHermesSampler.Trace sample(long durationMs);
  }

  interface Capturer {
    void capture(@NotNull SentryEvent event);
  }

  interface PauseCondition {
    /**
     * Polled every loop pass, and while it returns true, hang timing is suspended.
     */
    boolean isPaused();
  }
}
