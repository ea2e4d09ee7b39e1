/*
 * Installs an APK through a system PackageInstaller session in two steps. prepare creates a
 * session, streams the file into it and returns the session id. commit then submits that id with a
 * broadcast PendingIntent aimed at the status receiver, whose intent InstallStatusMapper can turn
 * into an outcome. abandon, isActive and abandonOthers clean up or query sessions and swallow
 * platform errors, while prepare and commit report failures as UpdateException at the INSTALL
 * stage.
 */
package com.solsabex.android.updater.data.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.port.UpdateInstaller
import java.io.FileInputStream
import java.io.IOException

/**
 * [UpdateInstaller] adapter backed by the system [PackageInstaller]. It streams the
 * APK into a session and commits it with a status [android.app.PendingIntent].
 *
 * @param statusReceiver the app's status receiver, which the system targets for
 *   install results and pending-user-action prompts.
 * @param statusAction the action set on the status broadcast.
 */
class SessionUpdateInstaller(
    private val context: Context,
    private val statusReceiver: Class<out BroadcastReceiver>,
    private val statusAction: String,
) : UpdateInstaller {
    /**
     * The getter re-reads packageInstaller from the context on every access instead of caching it.
     */
    private val installer: PackageInstaller
        get() = context.packageManager.packageInstaller

    override fun prepare(
        file: PackageFile,
        mode: InstallMode,
    ): Int {
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(file.bytes)
                // setRequireUserAction exists only from API 31, so older devices and attended mode
                // may still get a confirmation prompt, reported as STATUS_PENDING_USER_ACTION.
                if (mode == InstallMode.UNATTENDED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Unattended installs ask the system to skip the user confirmation.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        val sessionId =
            try {
                installer.createSession(params)
            } catch (e: Exception) {
                throw failure(FailureReason.INSTALL_FAILED, e)
            }

        // The APK is written as one entry of the declared size, and fsync flushes it to storage
        // before the streams close and commit can run.
        try {
            installer.openSession(sessionId).use { session ->
                FileInputStream(file.path).use { input ->
                    session.openWrite(ENTRY, 0, file.bytes).use { output ->
                        input.copyTo(output, BUFFER)
                        session.fsync(output)
                    }
                }
            }
            return sessionId
        } catch (e: Exception) {
            // A half-written session is abandoned before rethrowing. An IOException while copying
            // or syncing is reported as INSUFFICIENT_STORAGE, and anything else as INSTALL_FAILED.
            abandon(sessionId)
            throw failure(
                if (e is IOException) FailureReason.INSUFFICIENT_STORAGE else FailureReason.INSTALL_FAILED,
                e,
            )
        }
    }

    override fun commit(sessionId: Int) {
        val intent = Intent(context, statusReceiver).setAction(statusAction).setPackage(context.packageName)
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 a PendingIntent must declare its mutability. It is mutable here so
                // the system can add the status extras to the broadcast.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        // Using the session id as the request code gives each session its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one for the same id.
        val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
        try {
            installer.openSession(sessionId).use { session -> session.commit(pending.intentSender) }
        } catch (e: Exception) {
            throw failure(FailureReason.INSTALL_FAILED, e)
        }
    }

    override fun abandon(sessionId: Int) {
        // Errors are ignored, so abandoning a session that is already gone or unknown does
        // nothing.
        runCatching { installer.abandonSession(sessionId) }
    }

    override fun isActive(sessionId: Int): Boolean {
        // Negative ids, such as the mapper's -1 default, are rejected without asking the system.
        if (sessionId < 0) return false
        return runCatching { installer.getSessionInfo(sessionId) != null }.getOrDefault(false)
    }

    /**
     * With keep null, every session owned by this app is abandoned. Any error while listing
     * sessions silently stops the sweep.
     */
    override fun abandonOthers(keep: Int?) {
        runCatching {
            installer.mySessions.asSequence()
                .map { it.sessionId }
                .filter { it != keep }
                .forEach { abandon(it) }
        }
    }

    /**
     * The exception's simple class name becomes the failure detail, and the exception itself is
     * kept as the cause.
     */
    private fun failure(
        reason: FailureReason,
        cause: Exception,
    ) = UpdateException(UpdateStage.INSTALL, reason, cause::class.java.simpleName, cause)

    companion object {
        private const val ENTRY = "update.apk"
        // 64 KiB, which is 65536 bytes per copy chunk.
        private const val BUFFER = 64 * 1024
    }
}
