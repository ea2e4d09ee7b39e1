/*
 * Parses feed text into a list of releases that is never empty. parse reads the top-level object
 * and builds the primary release, then adds whichever floor entries also build and removes
 * duplicates by SHA-256. release validates each required field with the help of text, apk and
 * isWebAddress. Every refusal it makes comes from invalid as a FEED_INVALID failure at the CHECK
 * stage.
 */
package com.solsabex.android.updater.data.feed

import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.Sha256
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns feed text into releases, and nothing else.
 *
 * The feed is one release object, optionally carrying a `floors` array of further release
 * objects. The first release always comes first in the result; floors that parse are added
 * after it, and releases with a repeated SHA-256 are dropped.
 *
 * Strict about the main release: one naming no installable APK, or not versioned, is
 * refused instead of becoming a guessed release.
 */
class ReleaseFeedParser {

    fun parse(body: String): List<Release> {
        val feed = try {
            JSONObject(body)
        } catch (e: JSONException) {
            throw invalid("the feed is not JSON")
        }
        val primary = feed.release()
        // A floors key that is absent or not an array yields only the primary release; array
        // entries that are not objects are skipped.
        val floors = feed.optJSONArray(FLOORS) ?: return listOf(primary)
        // runCatching catches any exception release throws, so a floor missing its size or hash
        // disappears without a trace.
        val floorReleases = (0 until floors.length()).mapNotNull { index ->
            val floor = floors.optJSONObject(index) ?: return@mapNotNull null
            // A floor that fails to parse is skipped rather than failing the whole feed.
            runCatching { floor.release() }.getOrNull()
        }
        // distinctBy keeps the first release for each hash, so the primary survives a clash with
        // any floor.
        return (listOf(primary) + floorReleases).distinctBy { it.sha256 }
    }

    private fun JSONObject.release(): Release {
        val tag = text("version") ?: throw invalid("version is missing")
        // buildNumber and bytes default to 0 when absent or non-numeric, and the positive check
        // turns that default into a refusal; an absent min_sdk is accepted as 0, and only a
        // negative value is refused.
        val build = optLong("buildNumber", 0).takeIf { it > 0 }
            ?: throw invalid("buildNumber is missing")
        val file = optJSONArray("files")?.apk() ?: throw invalid("no APK is listed")
        val url = file.text("url")?.takeIf { it.isWebAddress() } ?: throw invalid("the APK has no web address")
        val bytes = file.optLong("bytes", 0).takeIf { it > 0 } ?: throw invalid("the APK has no size")
        val sha = Sha256.parse(file.text("sha256")) ?: throw invalid("the APK has no SHA-256")
        val minSdk = optInt(MIN_SDK, 0).takeIf { it >= 0 } ?: throw invalid("min_sdk is negative")
        return Release(AppVersion(tag, build), url, bytes, sha, minSdk)
    }

    /**
     * The first matching file wins. Its name, or its url when the name is blank, must end in .apk
     * once any query is cut, ignoring case, so "App.APK?t=1" matches. A named non-APK file is
     * passed over even if its url ends in .apk.
     */
    private fun JSONArray.apk(): JSONObject? = (0 until length()).firstNotNullOfOrNull { index ->
        val file = optJSONObject(index) ?: return@firstNotNullOfOrNull null
        val name = file.text("name") ?: file.text("url") ?: return@firstNotNullOfOrNull null
        file.takeIf { name.substringBefore('?').endsWith(APK, ignoreCase = true) }
    }

    /**
     * Missing keys, JSON null and whitespace-only strings all come back as null, so each caller
     * needs a single check.
     */
    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

    private fun String.isWebAddress(): Boolean = startsWith("https://") || startsWith("http://")

    private fun invalid(detail: String): UpdateException =
        UpdateException(UpdateStage.CHECK, FailureReason.FEED_INVALID, detail)

    companion object {
        private const val APK = ".apk"
        private const val MIN_SDK = "min_sdk"
        private const val FLOORS = "floors"
    }
}
