/*
 * Persists auto-launch settings, schedule timestamps, a pause window, an event journal and a
 * receipt for the last boot-time launch in one private SharedPreferences file. Every public method
 * is synchronized on the object and writes with commit, so the change is stored before the call
 * returns. Timestamps that must not outlive a reboot are saved with a boot marker and read back
 * through sameBoot, which reports 0 once the marker no longer matches. The boot receipt instead
 * carries a BootSession id and is hidden when that id changes. record appends to the journal, and
 * drain hands it out and erases it.
 */
package com.solsabex.android

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.solsabex.android.model.AutoLaunchOutcome
import com.solsabex.android.model.AutoLaunchState
import com.solsabex.android.model.BootLaunchReceipt
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Store of the SolsaBex auto-launch state. */
object AutoLaunchStore {

  private const val FILE = "fw_auto_launch"

  /** JSON receipt of the last launch attempt after the device booted. */
  private const val KEY_BOOT_RECEIPT = "boot_receipt"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_INTERVAL_MS = "interval_ms"

  /** Time of the last scheduled start (0: not started yet). */
  private const val KEY_LAST_FIRED_AT = "last_fired_at"

  /** Time of the last runtime tick (0: none yet). */
  private const val KEY_RUNTIME_TICK_AT = "runtime_tick_at"

  /** Boot marker for [KEY_LAST_FIRED_AT]. */
  private const val KEY_LAST_FIRED_BOOT_AT = "last_fired_boot_at"
  private const val KEY_RUNTIME_TICK_BOOT_AT = "runtime_tick_boot_at"

  /** UI recovery cooldown: elapsedRealtime of the last claim and the boot session it was made in. */
  private const val KEY_UI_RECOVERY_AT = "ui_recovery_at"
  private const val KEY_UI_RECOVERY_BOOT = "ui_recovery_boot"

  /** Time until which launching is paused. */
  private const val KEY_PAUSED_UNTIL = "paused_until"

  /** Boot marker tied to [KEY_PAUSED_UNTIL], so a reboot discards the pause. */
  private const val KEY_PAUSED_BOOT_AT = "paused_boot_at"

  /** Time of the last exit from the app. */
  private const val KEY_LAST_EXIT_AT = "last_exit_at"

  /** Journal of the latest schedule events. */
  private const val KEY_JOURNAL = "journal"

  /** How many schedule events to keep. */
  private const val MAX_JOURNAL = 24

  /** Default schedule interval. */
  const val DEFAULT_INTERVAL_MS = 5 * 60 * 1000L

  /** Lower bound of the interval. */
  const val MIN_INTERVAL_MS = 60 * 1000L

  /** Tolerates small wall-clock adjustments between boot markers of the same boot. */
  private const val BOOT_MARKER_TOLERANCE_MS = 5_000L

  /**
   * Returns null when no receipt is stored, the text is not valid JSON, the id is blank, the
   * attempt time is not positive, or the receipt belongs to another boot session, so callers only
   * ever see a receipt from the current boot. Missing fields fall back to "", 0 and "pending", and
   * a stored resumedAt of 0 or less becomes null.
   */
  @Synchronized
  fun bootReceipt(context: Context): BootLaunchReceipt? {
    val json = try {
      val raw = prefs(context).getString(KEY_BOOT_RECEIPT, null) ?: return null
      JSONObject(raw)
    } catch (_: Throwable) {
      null
    } ?: return null
    val receipt = BootLaunchReceipt(
      attemptId = json.optString("id"),
      bootSession = json.optString("boot"),
      attemptedAt = json.optLong("at"),
      resumedAt = json.optLong("resumedAt").takeIf { it > 0L },
      outcome = json.optString("outcome", "pending")
    )
    return receipt.takeIf {
      it.attemptId.isNotBlank() && it.attemptedAt > 0L && it.bootSession == BootSession.current(context)
    }
  }

  /**
   * Starts a fresh receipt for the current boot session and replaces whatever receipt was stored
   * before.
   */
  @Synchronized
  fun markBootAttempt(context: Context, id: String, at: Long) {
    saveBootReceipt(context, BootLaunchReceipt(id, BootSession.current(context), at))
  }

  /**
   * Does nothing without a receipt for this boot. It writes only when resumed returns a changed
   * receipt, so a repeated call with the same result costs no disk write. The nested bootReceipt
   * call re-enters the same monitor, which JVM locks allow.
   */
  @Synchronized
  fun markBootResumed(context: Context, id: String?, at: Long) {
    val current = bootReceipt(context) ?: return
    val next = current.resumed(id, BootSession.current(context), at)
    if (next != current) saveBootReceipt(context, next)
  }

  /**
   * Like markBootResumed, this does nothing when no receipt for the current boot exists.
   */
  @Synchronized
  fun markBootFailed(context: Context, id: String) {
    val current = bootReceipt(context) ?: return
    saveBootReceipt(context, current.failed(id))
  }

  /**
   * Claims the UI watchdog recovery slot if the cooldown allows it; returns whether the claim
   * was committed.
   */
  @Synchronized
  fun claimUiWatchdogRecovery(context: Context, elapsed: Long): Boolean {
    val prefs = prefs(context)
    val bootSession = BootSession.current(context)
    // -1 stands for never claimed. The boot session is stored with the timestamp because elapsed
    // restarts from zero after a reboot.
    val lastAt = prefs.getLong(KEY_UI_RECOVERY_AT, -1L)
    val allowed = UiRecoveryCooldown.allows(
      prefs.getString(KEY_UI_RECOVERY_BOOT, null),
      bootSession,
      lastAt,
      elapsed
    )
    // The result is the commit outcome, so a write that fails reports the claim as not made.
    return if (allowed) {
      prefs.edit()
        .putLong(KEY_UI_RECOVERY_AT, elapsed)
        .putString(KEY_UI_RECOVERY_BOOT, bootSession)
        .commit()
    } else false
  }

  @Synchronized
  fun read(context: Context): AutoLaunchState {
    val p = prefs(context)
    // Computed once so all three timestamps are checked against the same marker.
    val currentBootAt = bootMarker()
    return AutoLaunchState(
      configured = p.contains(KEY_ENABLED),
      enabled = p.getBoolean(KEY_ENABLED, false),
      intervalMs = p.getLong(KEY_INTERVAL_MS, DEFAULT_INTERVAL_MS).coerceAtLeast(MIN_INTERVAL_MS),
      lastFiredAt = sameBoot(p, KEY_LAST_FIRED_AT, KEY_LAST_FIRED_BOOT_AT, currentBootAt),
      runtimeTickAt = sameBoot(p, KEY_RUNTIME_TICK_AT, KEY_RUNTIME_TICK_BOOT_AT, currentBootAt),
      pausedUntil = sameBoot(p, KEY_PAUSED_UNTIL, KEY_PAUSED_BOOT_AT, currentBootAt),
    )
  }

  @Synchronized
  fun write(context: Context, enabled: Boolean, intervalMs: Long) {
    prefs(context).edit()
      .putBoolean(KEY_ENABLED, enabled)
      .putLong(KEY_INTERVAL_MS, intervalMs.coerceAtLeast(MIN_INTERVAL_MS))
      .commit()
  }

  @Synchronized
  fun markFired(context: Context, at: Long) {
    prefs(context).edit().putLong(KEY_LAST_FIRED_AT, at).putLong(KEY_LAST_FIRED_BOOT_AT, bootMarker()).commit()
  }

  @Synchronized
  fun markRuntimeTick(context: Context, at: Long) {
    prefs(context).edit().putLong(KEY_RUNTIME_TICK_AT, at).putLong(KEY_RUNTIME_TICK_BOOT_AT, bootMarker()).commit()
  }

  @Synchronized
  fun pause(context: Context, until: Long) {
    prefs(context).edit().putLong(KEY_PAUSED_UNTIL, until).putLong(KEY_PAUSED_BOOT_AT, bootMarker()).commit()
  }

  @Synchronized
  fun clearPause(context: Context) {
    val p = prefs(context)
    // Skips the write entirely when no pause is stored.
    if (!p.contains(KEY_PAUSED_UNTIL)) return
    p.edit().remove(KEY_PAUSED_UNTIL).remove(KEY_PAUSED_BOOT_AT).commit()
  }

  @Synchronized
  fun record(context: Context, at: Long, outcome: AutoLaunchOutcome) {
    val p = prefs(context)
    val journal = journal(p)
    journal.put(JSONObject().put("at", at).put("outcome", outcome.wire))
    // Drops the oldest entries first: the 25th record removes index 0, which leaves the newest 24.
    while (journal.length() > MAX_JOURNAL) journal.remove(0)
    p.edit().putString(KEY_JOURNAL, journal.toString()).commit()
  }

  @Synchronized
  fun lastExitAt(context: Context): Long = prefs(context).getLong(KEY_LAST_EXIT_AT, 0L)

  @Synchronized
  fun markLastExitAt(context: Context, at: Long) {
    prefs(context).edit().putLong(KEY_LAST_EXIT_AT, at).commit()
  }

  /** Hands out the collected journal and clears it. */
  @Synchronized
  fun drain(context: Context): JSONArray {
    val p = prefs(context)
    val journal = journal(p)
    // The journal is read before the key is removed, so the returned array holds everything
    // recorded up to this call.
    p.edit().remove(KEY_JOURNAL).commit()
    return journal
  }

  /** Approximate time the device booted, in epoch ms. */
  private fun bootMarker(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

  private fun sameBoot(prefs: SharedPreferences, valueKey: String, bootKey: String, currentBootAt: Long): Long {
    val storedBootAt = prefs.getLong(bootKey, 0L)
    // A missing marker, or one more than 5 s from the current one, yields 0. Example: stored
    // 1_000_000 against current 1_003_000 differs by 3_000 and returns the value. After a reboot
    // the marker moves by the time between boots, and the value reads as 0.
    if (storedBootAt == 0L || abs(currentBootAt - storedBootAt) > BOOT_MARKER_TOLERANCE_MS) return 0L
    return prefs.getLong(valueKey, 0L)
  }

  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  private fun saveBootReceipt(context: Context, receipt: BootLaunchReceipt) {
    val json = JSONObject()
      .put("id", receipt.attemptId)
      .put("boot", receipt.bootSession)
      .put("at", receipt.attemptedAt)
      .put("outcome", receipt.outcome)
    // resumedAt is written only when set, which matches how bootReceipt maps a missing value back
    // to null.
    receipt.resumedAt?.let { json.put("resumedAt", it) }
    prefs(context).edit().putString(KEY_BOOT_RECEIPT, json.toString()).commit()
  }

  private fun journal(prefs: SharedPreferences): JSONArray =
    try {
      // A missing or unreadable journal starts over as an empty array, so record and drain keep
      // working after a corrupt write.
      JSONArray(prefs.getString(KEY_JOURNAL, null) ?: "[]")
    } catch (_: Exception) {
      JSONArray()
    }
}
