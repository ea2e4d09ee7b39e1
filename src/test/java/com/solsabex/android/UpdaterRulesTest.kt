/*
 * Tests the updater's rules directly, with no app started: feed parsing, whether a release is
 * offered, picking a floor by SDK, retry delays, install mode, the journal codec and the UI state
 * mapper. A shared digest and a release() helper keyed by version code build the inputs, and
 * installed is an app at version code 2.
 */
package com.solsabex.android

import com.solsabex.android.updater.data.feed.ReleaseFeedParser
import com.solsabex.android.updater.data.store.JournalCodec
import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.DisabledReason
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallCapabilities
import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.InstallPermission
import com.solsabex.android.updater.domain.model.InstalledApp
import com.solsabex.android.updater.domain.model.PendingInstall
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.ReleaseDecision
import com.solsabex.android.updater.domain.model.Sha256
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateFailure
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.UpdateStatus
import com.solsabex.android.updater.domain.model.UpdaterConfig
import com.solsabex.android.updater.domain.policy.FloorPolicy
import com.solsabex.android.updater.domain.policy.InstallModePolicy
import com.solsabex.android.updater.domain.policy.ReleasePolicy
import com.solsabex.android.updater.domain.policy.RetryPolicy
import com.solsabex.android.updater.presentation.UpdaterEnvironment
import com.solsabex.android.updater.presentation.UpdaterUiStateMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The updater's rules, without the app: feed, release, floor, retry, install mode, journal, UI state. */
@RunWith(RobolectricTestRunner::class)
class UpdaterRulesTest {
  private val hash = Sha256.parse("a".repeat(64))!!
  private fun release(code: Long, minSdk: Int = 0) = Release(AppVersion("v$code", code), "https://h/$code.apk", 5, hash, minSdk)
  private val installed = InstalledApp("com.solsabex.android", AppVersion("1", 2), emptySet(), null)

  @Test
  fun theFeedNeedsAVersionedReleaseWithAnApkAndKeepsFloorsThatParse() {
    val apk = """"files":[{"name":"a.apk","url":"https://h/a.apk","bytes":5,"sha256":"${"a".repeat(64)}"}]"""
    // This floor has no name, so it is judged by its URL (.APK with a query string), and it still
    // parses. The second floor has only a version and is dropped without failing the feed.
    val floor = """{"version":"0.9","buildNumber":1,"files":[{"url":"https://h/b.APK?t=1","bytes":5,"sha256":"${"b".repeat(64)}"}]}"""
    val releases = ReleaseFeedParser().parse("""{"version":"1.1","buildNumber":2,$apk,"floors":[$floor,{"version":"x"}]}""")
    // The main release comes first, then the floors that parsed.
    assertEquals(listOf(2L, 1L), releases.map { it.version.code })
    // Each of these throws UpdateException: text that is not JSON, a release without a version,
    // and one whose only file is named a.zip. The a.zip case shows that the name decides, not the
    // .apk URL.
    listOf("not json", """{"buildNumber":2,$apk}""", """{"version":"1","buildNumber":2,"files":[{"name":"a.zip","url":"https://h/a.apk","bytes":5}]}""")
      .forEach { assertThrows(UpdateException::class.java) { ReleaseFeedParser().parse(it) } }
  }

  @Test
  fun onlyANewerUnrejectedReleaseIsOfferedAndFloorsSplitByTheDevicesSdk() {
    val policy = ReleasePolicy()
    // Code 2 equals the installed code, so it is up to date even when rejected; only a newer code
    // can be REJECTED or AVAILABLE.
    assertEquals(ReleaseDecision.UP_TO_DATE, policy.evaluate(installed, release(2), rejected = true))
    assertEquals(ReleaseDecision.REJECTED, policy.evaluate(installed, release(3), rejected = true))
    assertEquals(ReleaseDecision.AVAILABLE, policy.evaluate(installed, release(3), rejected = false))

    // On SDK 26, release 3 (minSdk 21) is installable and release 5 (minSdk 28) is reported as
    // blocked, not 6 (minSdk 30).
    val choice = FloorPolicy().choose(listOf(release(5, 28), release(3, 21), release(6, 30)), sdk = 26)
    assertEquals(3L, choice.installable?.version?.code)
    assertEquals(5L, choice.blocked?.version?.code)
    // A release the SDK cannot run but that is older than the one it can is no floor.
    assertNull(FloorPolicy().choose(listOf(release(5, 21), release(4, 28)), sdk = 26).blocked)
  }

  @Test
  fun retriesBackOffUpToTheCheckIntervalAndRejectedReleasesWaitAWholeInterval() {
    val retry = RetryPolicy(UpdaterConfig(feedUrl = null, checkIntervalMs = 10_000, retryBaseMs = 1_000))
    val passing = UpdateFailure(UpdateStage.INSTALL, FailureReason.INSTALL_FAILED)
    // With a 1,000 ms base and a 10,000 ms interval, attempts 0, 1, 3 and 30 give 1,000, 1,000,
    // 4,000 and 10,000. The delay doubles per attempt after the first and is capped at the
    // interval.
    assertEquals(listOf(1_000L, 1_000L, 4_000L, 10_000L), listOf(0, 1, 3, 30).map { retry.delayAfter(passing, it) })
    // A verify failure such as NOT_AN_APK, or a check that found no release, waits the whole
    // interval whatever the attempt.
    assertEquals(10_000L, retry.delayAfter(UpdateFailure(UpdateStage.VERIFY, FailureReason.NOT_AN_APK), 1))
    assertEquals(10_000L, retry.delayAfter(UpdateFailure(UpdateStage.CHECK, FailureReason.NO_RELEASE), 1))
  }

  @Test
  fun theInstallModeFollowsOwnershipSdkPermissionAndRelaunch() {
    val policy = InstallModePolicy()
    // caps takes the SDK, whether the app is device owner, the install permission and whether the
    // app can relaunch.
    fun caps(sdk: Int, owner: Boolean = false, permission: InstallPermission = InstallPermission.GRANTED, relaunch: Boolean = true) =
      InstallCapabilities(sdk, owner, permission, relaunch)
    // A device owner gets DEVICE_OWNER on SDK 23, but falls back to CONFIRMATION on 22.
    assertEquals(InstallMode.DEVICE_OWNER, policy.select(caps(23, owner = true)))
    assertEquals(InstallMode.CONFIRMATION, policy.select(caps(22, owner = true, permission = InstallPermission.NOT_APPLICABLE)))
    // Without ownership, SDK 31 with permission and relaunch is UNATTENDED; without relaunch, or
    // on SDK 30, it is CONFIRMATION.
    assertEquals(InstallMode.UNATTENDED, policy.select(caps(31)))
    assertEquals(InstallMode.CONFIRMATION, policy.select(caps(31, relaunch = false)))
    assertEquals(InstallMode.CONFIRMATION, policy.select(caps(30)))
    // unattendedAfterGrant is true for a denied permission on SDK 31, but not on 30 and not when
    // the app is owner.
    assertTrue(policy.unattendedAfterGrant(caps(31, permission = InstallPermission.DENIED)))
    assertFalse(policy.unattendedAfterGrant(caps(30, permission = InstallPermission.DENIED)))
    assertFalse(policy.unattendedAfterGrant(caps(31, owner = true, permission = InstallPermission.DENIED)))
  }

  @Test
  fun theJournalReadsBackWhatItWroteAndCorruptRecordsAsNothing() {
    val codec = JournalCodec()
    val pending = PendingInstall(release(3, 21), InstallMode.UNATTENDED, 7, 100, AppVersion("1", 2), operatorRequested = true)
    val text = codec.encodePending(pending)
    assertEquals(pending, codec.decodePending(text))
    // A record without operatorRequested still decodes, with the field false.
    assertFalse(codec.decodePending(text.replace(",\"operatorRequested\":true", ""))!!.operatorRequested)
    // A bad digest or an unknown mode makes the whole record decode as null rather than throw.
    assertNull(codec.decodePending(text.replace("a".repeat(64), "not a digest")))
    assertNull(codec.decodePending(text.replace("UNATTENDED", "SOMEHOW")))
    assertNull(codec.decodeVersion("{"))
    val other = Sha256.parse("b".repeat(64))!!
    val rejections = mapOf(other to FailureReason.NOT_AN_APK, hash to FailureReason.SIGNATURE_MISMATCH)
    // Rejections map digests to reasons and read back with their order kept.
    assertEquals(rejections.toList(), codec.decodeRejections(codec.encodeRejections(rejections)).toList())
    // Decoding rejections skips entries one at a time: a key that is not a digest, or a reason
    // FailureReason lacks, is dropped while the valid entry stays.
    assertEquals(mapOf(hash to FailureReason.WRONG_PACKAGE),
      codec.decodeRejections("""{"${hash.hex}":"WRONG_PACKAGE","zz":"NOT_AN_APK","${other.hex}":"GONE"}"""))
  }

  @Test
  fun theUiStateOffersActionsByPhaseAndCapabilities() {
    val mapper = UpdaterUiStateMapper(InstallModePolicy())
    fun map(status: UpdateStatus, permission: InstallPermission = InstallPermission.DENIED, settings: Boolean = true) =
      mapper.map(status, UpdaterEnvironment(installed, InstallCapabilities(31, false, permission), settings, 50, null))
    // 9 bytes received of a 5-byte release reads as 100 percent, so progress is capped.
    val downloading = map(UpdateStatus.Downloading(release(3), receivedBytes = 9))
    assertEquals(100, downloading.progressPercent)
    assertFalse(downloading.canCheckNow)
    // While downloading, a denied permission can be requested. That offer is withdrawn when
    // Settings can't be opened or the permission is granted.
    assertTrue(downloading.canRequestInstallPermission)
    assertFalse(map(UpdateStatus.Idle, settings = false).canRequestInstallPermission)
    assertFalse(map(UpdateStatus.Ready(release(3)), InstallPermission.GRANTED).canRequestInstallPermission)
    assertFalse(map(UpdateStatus.Disabled(DisabledReason.NOT_CONFIGURED)).canCheckNow)
    val install = UpdateFailure(UpdateStage.INSTALL, FailureReason.INSTALL_ABORTED)
    // Install now is offered after an install-stage failure, not after a download-stage one.
    assertTrue(map(UpdateStatus.Failed(install, release(3), 99)).canInstallNow)
    assertFalse(map(UpdateStatus.Failed(install.copy(stage = UpdateStage.DOWNLOAD), release(3), 99)).canInstallNow)
    // UpToDate supplies its own check time; other statuses fall back to the environment's 50.
    assertEquals(70L, map(UpdateStatus.UpToDate(checkedAt = 70)).lastCheckedAt)
    assertEquals(50L, map(UpdateStatus.Idle).lastCheckedAt)
  }
}
