/*
 * Builds one object graph per process, wiring platform adapters, stores, policies and use cases
 * into a single `UpdateCoordinator`. Properties are initialised in declaration order, so the
 * coordinator's `run` block can use the clock, config, stores, downloader and installer declared
 * above it. Many single instances are shared across consumers: one clock, one config, one package
 * reader, one preferences file with one codec, one HTTP connector and one coroutine scope. The
 * installer is bound to `InstallStatusReceiver`'s action, which is how session results get back
 * into this graph. The view model is built lazily, on first access.
 */
package com.solsabex.android.updater.app

import android.content.Context

import com.solsabex.android.updater.data.archive.ArchiveInspector
import com.solsabex.android.updater.data.archive.PackageInfoReader
import com.solsabex.android.updater.data.archive.SigningCertificates
import com.solsabex.android.updater.data.device.AndroidDeviceOwnership
import com.solsabex.android.updater.data.device.AndroidDeviceSdk
import com.solsabex.android.updater.data.device.AndroidInstallCapabilities
import com.solsabex.android.updater.data.device.AndroidInstalledApp
import com.solsabex.android.updater.data.device.LaunchIntentRelauncher
import com.solsabex.android.updater.data.device.UnknownSourcesSettings
import com.solsabex.android.updater.data.download.HttpPackageDownloader
import com.solsabex.android.updater.data.download.Sha256FileVerifier
import com.solsabex.android.updater.data.download.StorageSpace
import com.solsabex.android.updater.data.feed.HttpReleaseFeed
import com.solsabex.android.updater.data.feed.ReleaseFeedParser
import com.solsabex.android.updater.data.http.HttpConnector
import com.solsabex.android.updater.data.install.SessionUpdateInstaller
import com.solsabex.android.updater.data.store.JournalCodec
import com.solsabex.android.updater.data.store.PreferencesPendingInstallStore
import com.solsabex.android.updater.data.store.PreferencesRejectedReleaseStore
import com.solsabex.android.updater.data.store.PreferencesUpdateHistory
import com.solsabex.android.updater.data.system.LogcatUpdateLogger
import com.solsabex.android.updater.data.system.ManifestUpdaterConfig
import com.solsabex.android.updater.data.system.WallClock
import com.solsabex.android.updater.domain.model.UpdaterConfig
import com.solsabex.android.updater.domain.policy.ArchivePolicy
import com.solsabex.android.updater.domain.policy.CheckSchedule
import com.solsabex.android.updater.domain.policy.EligibilityPolicy
import com.solsabex.android.updater.domain.policy.FloorPolicy
import com.solsabex.android.updater.domain.policy.InstallModePolicy
import com.solsabex.android.updater.domain.policy.InstallOutcomePolicy
import com.solsabex.android.updater.domain.policy.ReleasePolicy
import com.solsabex.android.updater.domain.policy.RetryPolicy
import com.solsabex.android.updater.domain.port.AppRelauncher
import com.solsabex.android.updater.domain.port.UpdateInstaller
import com.solsabex.android.updater.domain.service.UpdateCoordinator
import com.solsabex.android.updater.domain.usecase.CheckForUpdate
import com.solsabex.android.updater.domain.usecase.DownloadUpdate
import com.solsabex.android.updater.domain.usecase.HandleInstallOutcome
import com.solsabex.android.updater.domain.usecase.InstallUpdate
import com.solsabex.android.updater.domain.usecase.ReconcilePendingInstall
import com.solsabex.android.updater.domain.usecase.RunUpdateCycle
import com.solsabex.android.updater.domain.usecase.VerifyUpdate
import com.solsabex.android.updater.presentation.UpdaterUiStateMapper
import com.solsabex.android.updater.presentation.UpdaterViewModel

import java.io.File

import kotlin.random.Random

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The composition root: one wired object graph for the whole process.
 *
 * It is exposed as a process-wide [get] singleton so that the [UpdaterInitializer],
 * the [InstallStatusReceiver] and the [viewModel] all reach the same graph.
 *
 * ```mermaid
 * sequenceDiagram
 *     title First touch builds the graph once, on one entry point
 *     participant C as caller (initializer / receiver / viewModel)
 *     participant G as Updater.get
 *     participant S as synchronized
 *     participant I as instance
 *     participant U as Updater
 *     C->>G: request the process graph
 *     G->>S: double-checked initialisation
 *     S->>I: read (cheap fast path, no lock)
 *     alt first touch
 *         I-->>S: nothing yet
 *         S->>U: wire ports, codecs, use cases, service
 *         U-->>G: ready
 *         G-->>C: graph, built once
 *     else already built
 *         I-->>G: existing graph
 *         G-->>C: graph, no rebuild
 *     end
 * ```
 */
class Updater private constructor(context: Context) {

    /**
     * The graph lives as long as the process, so it keeps the application context rather than the
     * caller's shorter-lived context.
     */
    private val application: Context = context.applicationContext

    /**
     * The same logger is used by the scope's exception handler, the coordinator and the
     * device-ownership reader.
     */
    private val logger: LogcatUpdateLogger = LogcatUpdateLogger()

    /**
     * The one scope every update task is launched into.
     *
     * It is supervised, so one failing task does not cancel the others, and every
     * uncaught failure is logged through a single handler.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, failure ->
            logger.warn("an update task stopped", failure)
        },
    )

    /**
     * This one clock is passed to the feed, the install step, the cycle, reconciliation and the
     * coordinator, so they all read the same time source.
     */
    private val clock: WallClock = WallClock()
    /**
     * Read once, at construction; every policy and use case below receives this same instance.
     */
    private val config: UpdaterConfig =
        ManifestUpdaterConfig(application).read()

    /**
     * Both the installed-app reader and `ArchiveInspector` go through this reader, so installed
     * and downloaded packages are read the same way.
     */
    private val packages = PackageInfoReader(
        application.packageManager,
        SigningCertificates(),
    )
    /**
     * This single object serves as `installedApp` and as `identity` for the check, verify,
     * install, reconcile and coordinator steps, and for the view model.
     */
    private val installedApp: AndroidInstalledApp = AndroidInstalledApp(application, packages)
    /**
     * These capabilities are shared between the install step and the view model.
     */
    private val capabilities = AndroidInstallCapabilities(application)

    // ----- persistence ---------------------------------------------------

    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * One codec serves all three stores, and all three write to the same `updater` preferences
     * file.
     */
    private val codec = JournalCodec()
    /**
     * The pending-install record is shared by the install step, the cycle, reconciliation and
     * outcome handling, which is how an install started in one step is finished in another.
     */
    private val pending = PreferencesPendingInstallStore(preferences, codec)
    /**
     * Rejected releases are read by the check step and written by the verify and outcome steps.
     */
    private val rejected = PreferencesRejectedReleaseStore(preferences, codec)
    /**
     * History is written by reconciliation and read by the coordinator and the view model.
     */
    private val history = PreferencesUpdateHistory(preferences, codec)

    // ----- network and files ---------------------------------------------

    private val http = HttpConnector()

    /**
     * Downloads go under `noBackupFilesDir`, which Android's automatic backup excludes. The
     * downloader is also passed as `files` to verification and reconciliation.
     */
    private val downloader = HttpPackageDownloader(
        directory = File(application.noBackupFilesDir, DOWNLOADS),
        http = http,
        storage = StorageSpace(),
    )

    // ----- platform ports -----------------------------------------------

    private val modePolicy = InstallModePolicy()

    /**
     * The receiver class and action given here are what `InstallStatusReceiver` filters on. This
     * is public so that receiver can abandon sessions.
     */
    val installer: UpdateInstaller =
        SessionUpdateInstaller(
            context = application,
            statusReceiver = InstallStatusReceiver::class.java,
            statusAction = InstallStatusReceiver.ACTION,
        )

    val relauncher: AppRelauncher = LaunchIntentRelauncher(application)

    // ----- use cases and the service -------------------------------------

    val coordinator: UpdateCoordinator =
        run {
            val eligibility = EligibilityPolicy(config)

            // A missing feed URL is passed to the feed as an empty string rather than as null. The
            // feed shares the HTTP connector with the downloader.
            val checkForUpdate =
                CheckForUpdate(
                    feed = HttpReleaseFeed(config.feedUrl.orEmpty(), ReleaseFeedParser(), http, clock),
                    installedApp = installedApp,
                    rejected = rejected,
                    clock = clock,
                    policy = ReleasePolicy(),
                    floors = FloorPolicy(),
                    sdk = AndroidDeviceSdk(),
                )

            // The cycle runs these use cases in turn: check, download, verify, install.
            val downloadUpdate = DownloadUpdate(downloader)
            val verifyUpdate =
                VerifyUpdate(
                    verifier = Sha256FileVerifier(),
                    inspector = ArchiveInspector(packages),
                    installedApp = installedApp,
                    rejected = rejected,
                    downloader = downloader,
                    policy = ArchivePolicy(),
                )
            val installUpdate =
                InstallUpdate(
                    installer = installer,
                    capabilities = capabilities,
                    modePolicy = modePolicy,
                    pending = pending,
                    installedApp = installedApp,
                    clock = clock,
                )

            // The coordinator gets the same supervised scope as the view model, so a failing task
            // in either is logged and does not cancel the others.
            UpdateCoordinator(
                config = config,
                eligibility = eligibility,
                installedApp = installedApp,
                runCycle =
                    RunUpdateCycle(
                        checkForUpdate = checkForUpdate,
                        downloadUpdate = downloadUpdate,
                        verifyUpdate = verifyUpdate,
                        installUpdate = installUpdate,
                        pending = pending,
                        installer = installer,
                        clock = clock,
                        config = config,
                    ),
                reconcile =
                    ReconcilePendingInstall(
                        pending = pending,
                        installedApp = installedApp,
                        installer = installer,
                        history = history,
                        downloader = downloader,
                        clock = clock,
                        config = config,
                    ),
                handleOutcome =
                    HandleInstallOutcome(
                        pending = pending,
                        rejected = rejected,
                        policy = InstallOutcomePolicy(),
                    ),
                retryPolicy = RetryPolicy(config),
                schedule = CheckSchedule(config, Random.Default),
                history = history,
                clock = clock,
                logger = logger,
                scope = scope,
            )
        }

    /**
     * `by lazy` is synchronized by default, so concurrent first readers still get one instance.
     * Processes that never touch it don't build it.
     */
    val viewModel: UpdaterViewModel by lazy {
        UpdaterViewModel(
            coordinator = coordinator,
            installedApp = installedApp,
            capabilities = capabilities,
            history = history,
            permissionSettings = UnknownSourcesSettings(application),
            ownership = AndroidDeviceOwnership(application, logger),
            mapper = UpdaterUiStateMapper(modePolicy),
            scope = scope,
        )
    }

    companion object {
        /**
         * This shares its value with `DOWNLOADS`, but one names a preferences file and the other a
         * subdirectory.
         */
        private const val PREFERENCES = "updater"
        private const val DOWNLOADS = "updater"

        @Volatile
        private var instance: Updater? = null

        /** Returns the single process-wide graph, building it on first use. */
        fun get(context: Context): Updater =
            instance ?: synchronized(this) {
                // The second check stops two threads that both passed the first check from
                // building two graphs. Only the first caller's context is used; later callers'
                // contexts are ignored.
                instance ?: Updater(context).also { instance = it }
            }
    }
}
