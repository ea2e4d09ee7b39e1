/*
 * Captures the current activity's content view as a JPEG in the cache directory and returns its
 * path, or null when capture isn't possible. The copy is bounded to a longest edge of 1920 pixels,
 * retried once if no frame exists yet, then compressed on the IO dispatcher. Activity state is
 * rechecked after each suspension, since the foreground activity can change meanwhile. The whole
 * run has a five-second timeout, and the temp file is deleted on any null result, timeout or
 * exception.
 */
package com.solsabex.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object WindowScreenshot {
    private const val MAX_EDGE = 1920
    private const val TIMEOUT_MS = 5_000L

    /**
     * Carries the bitmap even when the copy fails, so the caller can still recycle it.
     */
    private data class CopyResult(val status: Int, val bitmap: Bitmap)

    suspend fun capture(currentActivity: () -> Activity?, cacheDir: File): String? {
        var bitmap: Bitmap? = null
        var file: File? = null
        var success = false
        try {
            val path = withTimeoutOrNull(TIMEOUT_MS) {
                val activity = currentActivity() ?: return@withTimeoutOrNull null
                val content = activity.findViewById<View>(android.R.id.content)
                    ?: return@withTimeoutOrNull null

                // The content view must pass these checks before a copy is requested.
                if (!canCapture(activity, currentActivity, content)) return@withTimeoutOrNull null
                var copied = copy(activity, content)
                bitmap = copied.bitmap
                // No frame was available yet: retry once after a short delay.
                if (copied.status == PixelCopy.ERROR_SOURCE_NO_DATA) {
                    // The first bitmap is released before the retry overwrites the reference.
                    bitmap?.recycle(); bitmap = null
                    delay(100)
                    if (!canCapture(activity, currentActivity, content)) return@withTimeoutOrNull null
                    copied = copy(activity, content)
                    bitmap = copied.bitmap
                }
                if (copied.status != PixelCopy.SUCCESS || !canCapture(activity, currentActivity, content)) {
                    return@withTimeoutOrNull null
                }
                withContext(Dispatchers.IO) {
                    // These checks stop file work once the timeout or caller has cancelled,
                    // leaving the finally block to delete the partial file.
                    ensureActive()
                    val output = File.createTempFile("window-", ".jpg", cacheDir)
                    file = output
                    FileOutputStream(output).use {
                        check(copied.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it))
                    }
                    ensureActive()
                }
                // If the activity lost focus or changed during compression, the image may be
                // stale, so the file is discarded.
                if (!canCapture(activity, currentActivity, content)) return@withTimeoutOrNull null
                file?.absolutePath
            }
            success = path != null
            return path
        } finally {
            // Only the path leaves this method, so the bitmap is released here.
            bitmap?.recycle()
            if (!success) file?.delete()
        }
    }

    /**
     * Windows marked FLAG_SECURE are never captured, and a zero-sized or detached view is
     * rejected.
     */
    private fun canCapture(activity: Activity, currentActivity: () -> Activity?, content: View) =
        currentActivity() === activity && !activity.isFinishing &&
            !activity.isDestroyed && content.isAttachedToWindow &&
            content.hasWindowFocus() && content.width > 0 &&
            content.height > 0 &&
            activity.window.attributes.flags and
            WindowManager.LayoutParams.FLAG_SECURE == 0

    private suspend fun copy(activity: Activity, content: View): CopyResult =
        suspendCancellableCoroutine { cont ->
            val location = IntArray(2)
            content.getLocationInWindow(location)
            val source = Rect(
                location[0],
                location[1],
                location[0] + content.width,
                location[1] + content.height
            )
            // For a 1080x2400 view, scale is 1920/2400 = 0.8, giving an 864x1920 bitmap. Smaller
            // views keep scale 1.0.
            val scale = minOf(1.0, MAX_EDGE.toDouble() / maxOf(source.width(), source.height()))
            val result = Bitmap.createBitmap(
                maxOf(1, (source.width() * scale).roundToInt()),
                maxOf(1, (source.height() * scale).roundToInt()),
                Bitmap.Config.ARGB_8888
            )
            try {
                PixelCopy.request(
                    activity.window,
                    source,
                    result,
                    { status -> cont.resume(CopyResult(status, result)) { _, _, _ -> result.recycle() } },
                    Handler(Looper.getMainLooper())
                )
            } catch (error: Exception) {
                // A throwing request frees the bitmap and fails the suspended call with the same
                // exception.
                result.recycle()
                cont.resumeWithException(error)
            }
        }
}
