/*
 * Hands out coroutine scopes that all share one root SupervisorJob, so a single cancel() ends
 * every scope from child() at once. Each child runs on Dispatchers.Default with the crash handler
 * installed.
 */
package com.solsabex.android

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The process-wide coroutine parent. The Application owns the single [SupervisorJob]; every
 * child scope hangs off it, so cancelling the app scope tears down all of them in one motion.
 */
class AppScope(private val handler: CoroutineCrashHandler) {

    /** The root job; cancelling it cancels every child scope handed out by [child]. */
    private val job: CompletableJob = SupervisorJob()

    /**
     * A new child scope. Its own [SupervisorJob] child makes failure containment explicit: a failed
     * coroutine kills only its own scope, never the application or a sibling scope.
     */
    fun child(): CoroutineScope =
        CoroutineScope(SupervisorJob(job) + Dispatchers.Default + handler)

    /**
     * The root job is never replaced, so any scope that child() creates after this call starts out
     * already cancelled.
     */
    fun cancel() {
        job.cancel()
    }
}
