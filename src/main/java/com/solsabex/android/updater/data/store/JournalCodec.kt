/*
 * Converts the update records (pending install, completed update, waiting version and rejection
 * verdicts) to and from JSON strings for the preference-backed stores. Encoders and decoders share
 * the private release and version helpers, so nested objects use the same field names in both
 * directions. Every decoder goes through decode, which turns absent, empty or unparseable text,
 * any exception thrown while reading, and a null from the reader into null.
 */
package com.solsabex.android.updater.data.store

import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.CompletedUpdate
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.PendingInstall
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.Sha256
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON encoding of the persisted update records. Decoding fails closed: corrupt text reads as null.
 */
class JournalCodec {
    /**
     * The release is nested as an object and the mode is written by its enum name, which
     * decodePending turns back with valueOf.
     */
    @Throws(JSONException::class)
    fun encodePending(pending: PendingInstall): String = JSONObject()
        .put(RELEASE, release(pending.release))
        .put(MODE, pending.mode.name)
        .put(SESSION, pending.sessionId)
        .put(STARTED_AT, pending.startedAt)
        .put(FROM, version(pending.fromVersion))
        .put(OPERATOR, pending.operatorRequested)
        .toString()

    /**
     * A digest that fails to parse makes release return null, and return@decode then yields null
     * for the whole record rather than a partial one. An unknown mode name or a missing required
     * field throws, which decode also maps to null. A missing operator flag reads as false.
     */
    fun decodePending(text: String?): PendingInstall? = decode(text) { json ->
        PendingInstall(
            release = release(json.getJSONObject(RELEASE)) ?: return@decode null,
            mode = InstallMode.valueOf(json.getString(MODE)),
            sessionId = json.getInt(SESSION),
            startedAt = json.getLong(STARTED_AT),
            fromVersion = version(json.getJSONObject(FROM)),
            operatorRequested = json.optBoolean(OPERATOR, false),
        )
    }

    fun encodeCompleted(update: CompletedUpdate): String = JSONObject()
        .put(FROM, version(update.from))
        .put(TO, version(update.to))
        .put(AT, update.at)
        .put(OPERATOR, update.operatorRequested)
        .toString()

    /**
     * from, to and at are required, so a missing one throws and the record decodes as null; a
     * missing operator flag reads as false.
     */
    fun decodeCompleted(text: String?): CompletedUpdate? = decode(text) { json ->
        CompletedUpdate(
            from = version(json.getJSONObject(FROM)),
            to = version(json.getJSONObject(TO)),
            at = json.getLong(AT),
            operatorRequested = json.optBoolean(OPERATOR, false),
        )
    }

    fun encodeVersion(version: AppVersion): String = version(version).toString()

    fun decodeVersion(text: String?): AppVersion? = decode(text) { version(it) }

    /**
     * Keys are the digest hex and values the reason's enum name.
     */
    fun encodeRejections(rejections: Map<Sha256, FailureReason>): String {
        val json = JSONObject()
        rejections.forEach { (sha256, reason) -> json.put(sha256.hex, reason.name) }
        return json.toString()
    }

    /**
     * Unlike the other decoders this never yields null: absent or corrupt text becomes an empty
     * map through orEmpty. The LinkedHashMap keeps entries in the order json.keys() returns them,
     * and the rejected-release store evicts by that order.
     */
    fun decodeRejections(text: String?): Map<Sha256, FailureReason> = decode(text) { json ->
        val rejections = LinkedHashMap<Sha256, FailureReason>()
        for (key in json.keys()) {
            // Entries whose digest or reason doesn't parse are skipped.
            val sha256 = Sha256.parse(key)
            // runCatching drops an entry whose reason name is not a FailureReason constant without
            // discarding the rest of the map.
            val reason = runCatching { FailureReason.valueOf(json.getString(key)) }.getOrNull()
            if (sha256 != null && reason != null) rejections[sha256] = reason
        }
        rejections
    }.orEmpty()

    @Throws(JSONException::class)
    private fun release(release: Release): JSONObject = JSONObject()
        .put(VERSION, version(release.version))
        .put(URL, release.url)
        .put(BYTES, release.bytes)
        .put(SHA256, release.sha256.hex)
        .put(MIN_SDK, release.minSdk)

    @Throws(JSONException::class)
    private fun release(json: JSONObject): Release? {
        // The digest is checked first so an unparseable one returns null instead of throwing, and
        // decodePending treats that null as a corrupt record.
        val sha256 = Sha256.parse(json.getString(SHA256)) ?: return null
        // minSdk falls back to 0 when absent; the other fields are required and throw
        // JSONException if missing.
        return Release(
            version = version(json.getJSONObject(VERSION)),
            url = json.getString(URL),
            bytes = json.getLong(BYTES),
            sha256 = sha256,
            minSdk = json.optInt(MIN_SDK, 0),
        )
    }

    private fun version(version: AppVersion): JSONObject = JSONObject()
        .put(NAME, version.name).put(CODE, version.code)

    /**
     * Both name and code are required; a missing or non-numeric code throws, which decode turns
     * into null.
     */
    @Throws(JSONException::class)
    private fun version(json: JSONObject): AppVersion = AppVersion(json.getString(NAME), json.getLong(CODE))

    /**
     * Null on missing, empty, or unparseable text: corrupt data self-heals instead of propagating.
     */
    private fun <T> decode(text: String?, read: (JSONObject) -> T?): T? {
        // JSONObject would throw on empty text anyway, so both cases come out null.
        if (text.isNullOrEmpty()) return null
        // runCatching catches every exception, including IllegalArgumentException from enum
        // valueOf, so callers only ever see a value or null.
        return runCatching { read(JSONObject(text)) }.getOrNull()
    }

    /**
     * These keys are the stored format; changing one makes existing records decode as null, or as
     * an empty map for rejections.
     */
    companion object {
        private const val RELEASE = "release"
        private const val VERSION = "version"
        private const val URL = "url"
        private const val BYTES = "bytes"
        private const val SHA256 = "sha256"
        private const val MIN_SDK = "minSdk"
        private const val MODE = "mode"
        private const val SESSION = "sessionId"
        private const val STARTED_AT = "startedAt"
        private const val FROM = "from"
        private const val TO = "to"
        private const val AT = "at"
        private const val OPERATOR = "operatorRequested"
        private const val NAME = "name"
        private const val CODE = "code"
    }
}
