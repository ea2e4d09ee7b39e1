/*
 * Serves as a coroutine context element keyed as CoroutineExceptionHandler, so adding it to a
 * scope routes that scope's uncaught exceptions here. Each exception goes to Crashlytics and then,
 * independently, to Sentry as an event marked handled at ERROR level.
 */
package com.solsabex.android

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.exception.ExceptionMechanismException
import io.sentry.protocol.Mechanism
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Reports uncaught coroutine exceptions to Crashlytics and to Sentry as handled error events.
 */
class CoroutineCrashHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
  CoroutineExceptionHandler {

  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // A broken crash backend is not allowed to become the original failure.
    runCatching { FirebaseCrashlytics.getInstance().recordException(exception) }
    // Wrapped in its own runCatching so a Crashlytics failure does not stop the Sentry report.
    runCatching { Sentry.captureEvent(sentryEvent(exception)) }
  }

  private fun sentryEvent(exception: Throwable): SentryEvent {
    val mechanism = Mechanism().apply {
      type = MECHANISM
      // Marks the mechanism as handled so Sentry reports the event as handled rather than as a
      // crash.
      setHandled(true)
    }
    return SentryEvent(
      ExceptionMechanismException(mechanism, exception, Thread.currentThread())
    ).apply { level = SentryLevel.ERROR }
  }

  companion object {
    private const val MECHANISM = "CoroutineExceptionHandler"
  }
}
