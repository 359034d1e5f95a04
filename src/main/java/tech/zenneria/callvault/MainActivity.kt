/*
 * Hosts the app's whole Compose UI in one activity. It builds every screen from the state flows of
 * injected controllers and monitors, keeps navigation in remembered Compose state, and turns UI
 * callbacks into controller calls, most of them launched on the injected appScope. Notification
 * intents reach the composition through two MutableStateFlows: sheetRequest opens the post-call
 * sheet and playerRequest opens a recording's player. Drive consent requests from the backup queue
 * are collected only while the activity is resumed. They are launched through an activity-result
 * launcher whose callback marks the request handled and reruns the backup.
 */
package tech.zenneria.callvault

import android.Manifest
import android.accounts.AccountManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.util.Locale
import javax.inject.Inject

import tech.zenneria.callvault.backup.BackupQueue
import tech.zenneria.callvault.backup.DriveAuth
import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.capture.MicProbe
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.diagnostics.DiagnosticsReport
import tech.zenneria.callvault.finalise.RecordingDeleter
import tech.zenneria.callvault.player.PlayerController
import tech.zenneria.callvault.player.PlayerScreen
import tech.zenneria.callvault.service.RecordingNotifications
import tech.zenneria.callvault.service.RecordingService
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.telephony.BroadcastWatchdog
import tech.zenneria.callvault.transcribe.TranscriptionBenchmark
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.ui.calls.CallsMonitor
import tech.zenneria.callvault.ui.calls.CallsScreen
import tech.zenneria.callvault.ui.calls.CallsState
import tech.zenneria.callvault.ui.components.BannerState
import tech.zenneria.callvault.ui.components.CvScreen
import tech.zenneria.callvault.ui.components.CvTab
import tech.zenneria.callvault.ui.directory.DirectoryController
import tech.zenneria.callvault.ui.directory.DirectoryEditor
import tech.zenneria.callvault.ui.directory.DirectoryScreen
import tech.zenneria.callvault.ui.directory.DirectoryState
import tech.zenneria.callvault.ui.health.HealthMonitor
import tech.zenneria.callvault.ui.health.HealthScreen
import tech.zenneria.callvault.ui.health.HealthState
import tech.zenneria.callvault.ui.labelling.BatchScreen
import tech.zenneria.callvault.ui.labelling.LabellingController
import tech.zenneria.callvault.ui.labelling.PostCallSheet
import tech.zenneria.callvault.ui.search.SearchController
import tech.zenneria.callvault.ui.search.SearchScreen
import tech.zenneria.callvault.ui.settings.SettingsScreen
import tech.zenneria.callvault.ui.theme.CallVaultTheme
import tech.zenneria.callvault.ui.theme.Cv

/** Formats elapsed milliseconds as mm:ss, never below zero. */
internal fun formatLiveTimer(elapsedMs: Long): String {
    // Integer division drops the partial second, and a negative elapsed time clamps to zero. For
    // example, 125_999 ms gives 125 s, shown as "02:05". Past 99 minutes the minutes field just
    // widens: 6000 s gives "100:00". A fixed locale keeps the digits from following the device
    // locale.
    val totalSeconds = (elapsedMs / 1000).coerceAtLeast(0)
    return "%02d:%02d".format(Locale.UK, totalSeconds / 60, totalSeconds % 60)
}

/**
 * Placeholder shown for tabs that are not built yet.
 */
@Composable
private fun NotBuiltYet(tab: CvTab) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cv.colors.canvas)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "${tab.label} is not built yet",
            style = Cv.type.rowTitle,
            color = Cv.colors.textMuted,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Milestone 2, in progress",
            style = Cv.type.caption,
            color = Cv.colors.textMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * The single activity. It wires the UI to the controllers and turns UI
 * events into controller calls.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Much of the UI's work is launched in this scope. Nothing in this activity cancels it, unlike
     * the lifecycleScope jobs in onCreate and exportDiagnostics.
     */
    @Inject
    lateinit var appScope: CoroutineScope

    @Inject
    lateinit var backupQueue: BackupQueue

    @Inject
    lateinit var callsMonitor: CallsMonitor

    @Inject
    lateinit var captureController: CaptureController

    @Inject
    lateinit var diagnosticsReport: DiagnosticsReport

    @Inject
    lateinit var directoryController: DirectoryController

    @Inject
    lateinit var driveAuth: DriveAuth

    @Inject
    lateinit var healthMonitor: HealthMonitor

    @Inject
    lateinit var labellingController: LabellingController

    @Inject
    lateinit var micProbe: MicProbe

    @Inject
    lateinit var playerController: PlayerController

    @Inject
    lateinit var recordingDeleter: RecordingDeleter

    @Inject
    lateinit var searchController: SearchController

    @Inject
    lateinit var settingsDao: SettingsDao

    @Inject
    lateinit var shizukuManager: ShizukuManager

    @Inject
    lateinit var transcriptionBenchmark: TranscriptionBenchmark

    @Inject
    lateinit var transcriptionController: TranscriptionController

    /**
     * Launchers are registered as property initialisers because registerForActivityResult must run
     * before the activity is started. The permission result is ignored, so a denial changes
     * nothing here. requestMissingPermissions asks again on the next onCreate.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * The Drive consent result: a granted prompt reruns the backup, a declined
     * one leaves the recordings on the phone.
     */
    private val consentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            backupQueue.consentHandled()
            // The request is marked handled before the result is checked, so the queue stops
            // waiting on the prompt whether the user accepts or declines.
            if (result.resultCode == RESULT_OK) {
                appScope.launch { backupQueue.run() }
            } else {
                Log.w("CV.Main", "Drive consent was declined \u2014 recordings stay on this phone")
            }
        }

    /**
     * A cancelled picker returns no data, so account is null and nothing is stored or run.
     */
    private val accountPicker: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val account = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            if (account != null) {
                // Stores the picked account name in the settings, then runs the backup queue.
                appScope.launch {
                    // When no settings row exists yet, the account name is not saved, but the
                    // backup queue still runs.
                    val entity = settingsDao.get()
                    if (entity != null) settingsDao.update(entity.copy(googleAccount = account))
                    backupQueue.run()
                }
            }
        }

    // The recording id the post-call sheet should be shown for, if any.
    private val sheetRequest = MutableStateFlow<Long?>(null)

    // The recording id whose player a notification asked to open, if any.
    private val playerRequest = MutableStateFlow<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Permissions are requested before any UI is set, and only the missing ones trigger a
        // dialog.
        requestMissingPermissions()
        // Only the launching intent is handled here. Later intents arrive through onNewIntent
        // while the activity is alive.
        handleIntent(intent)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Collection runs only while resumed, so the consent screen is never launched from
                // a backgrounded activity. repeatOnLifecycle restarts collection on each resume.
                // Suspends while collecting, so this returns only when the flow completes.
                backupQueue.consentRequired.collect { consent ->
                    // Drive needs to show a consent screen. Null emissions are ignored and leave
                    // the queue untouched.
                    if (consent != null) {
                        // If the consent screen can't be launched, the request is marked handled
                        // so the backup queue doesn't keep waiting on it. Catching here stops a
                        // launch failure from ending the collection, so later consent requests
                        // still arrive.
                        runCatching { consentLauncher.launch(consent) }
                            .onFailure {
                                Log.e("CV.Main", "could not show Drive consent: ${it.message}")
                                backupQueue.consentHandled()
                            }
                    }
                }
            }
        }

        setContent {
            CallVaultTheme {
                // Each screen shows these default states until its flow first emits.
                val health by healthMonitor.state.collectAsState(HealthState())
                val callsState by callsMonitor.state.collectAsState(CallsState())
                val liveCapture by captureController.live.collectAsState()
                // Navigation state is held with remember, so it resets to the Calls tab with
                // nothing open when the activity is recreated.
                var tab by remember { mutableStateOf(CvTab.CALLS) }
                var playerId by remember { mutableStateOf<Long?>(null) }
                val player by playerController.state.collectAsState()
                val searchState by searchController.state.collectAsState()
                val directoryState by directoryController.state.collectAsState(DirectoryState())
                // Null until the DAO first emits. SettingsScreen falls back to a default
                // SettingsEntity meanwhile.
                val settings by settingsDao.observe().collectAsState(null)
                var showSettings by remember { mutableStateOf(false) }
                var directoryTarget by remember {
                    mutableStateOf<DirectoryEditTarget?>(null)
                }
                var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
                var selecting by remember { mutableStateOf(false) }
                // The batch labelling flow walks the live unlabelled queue by index.
                var batchOpen by remember { mutableStateOf(false) }
                // The cursor into the unlabelled list, starting at 0. It indexes the live list, so
                // it can point past the end once the list shrinks.
                var batchIndex by remember { mutableStateOf(0) }
                val unlabelled by labellingController.unlabelled.collectAsState(
                    emptyList()
                )
                val livePending by sheetRequest.collectAsState()
                // A requested id shows the sheet only while that recording is in the unlabelled
                // list. If it is not there, pending is null and the sheet stays hidden.
                // sheetRequest keeps the id, so the sheet appears once the recording joins the
                // queue.
                val pending = livePending?.let { id ->
                    unlabelled.firstOrNull { it.id == id }
                }
                // A notification's request to open a recording shows its player.
                val requestedPlayer by playerRequest.collectAsState()
                // The flow is reset to null right after its id is copied into playerId. A
                // StateFlow does not re-emit an equal value, so without the reset a second request
                // for the same recording would never reach this effect.
                LaunchedEffect(requestedPlayer) {
                    requestedPlayer?.let { id ->
                        playerId = id
                        playerRequest.value = null
                    }
                }

                // Drop selections that are no longer in the visible list.
                val visibleIds = callsState.visibleIds
                LaunchedEffect(callsState.loaded, visibleIds) {
                    // Gated on loaded so a list that hasn't loaded yet can't wipe the selection.
                    // Writes the state only when something was dropped, so an unchanged selection
                    // causes no extra recomposition.
                    val survivors = selectedIds intersect visibleIds
                    // Example: selected {1, 2, 3} with visible {2, 3, 4} gives survivors {2, 3}.
                    // The sizes differ (3 and 2), so the selection is rewritten.
                    if (callsState.loaded && survivors.size != selectedIds.size) selectedIds = survivors
                }
                // A live call ticks its elapsed clock once a second.
                var elapsedMs by remember { mutableStateOf(0L) }
                // Keyed on the capture itself. A new or ended capture cancels the running loop and
                // starts this block again.
                LaunchedEffect(liveCapture) {
                    while (liveCapture != null) {
                        // The delegated state is re-read into a local so connectedAt comes from one
                        // non-null snapshot. If the capture ended after the loop check, this exits
                        // instead.
                        val live = liveCapture ?: break
                        elapsedMs = System.currentTimeMillis() - live.connectedAt
                        // The delay lines the updates up with whole seconds of the call. Example:
                        // at 3_400 ms elapsed it waits 600 ms, so the next read lands near 4_000.
                        // If connectedAt is ahead of the clock, elapsedMs is negative and Kotlin's
                        // remainder keeps the sign: -300 waits 1_300, and formatLiveTimer shows
                        // 00:00 meanwhile.
                        val nextTick = 1_000L - (elapsedMs % 1_000L)
                        delay(nextTick)
                    }
                    // Resetting to zero makes the next call's banner start from 00:00 instead of
                    // the previous call's last value.
                    elapsedMs = 0L
                }

                // Back closes whatever sits on top before it ever leaves the app;
                // on the first tab with nothing open it falls through to the system.
                val surfaceOpen = directoryTarget != null || pending != null || batchOpen ||
                    showSettings || playerId != null || selecting || tab != CvTab.CALLS
                // The order of the when sets the priority: post-call sheet, selection mode,
                // directory editor, batch labelling, settings, player, and finally a tab other
                // than Calls. Every branch must also appear in surfaceOpen, or back leaves the app
                // while that surface is open.
                BackHandler(enabled = surfaceOpen) {
                    when {
                        pending != null -> dismissSheet()
                        selecting -> {
                            selecting = false
                            selectedIds = emptySet()
                        }
                        directoryTarget != null -> directoryTarget = null
                        batchOpen -> {
                            // The batch screen and the player share playerController.engine, so
                            // closing the batch must stop playback too.
                            playerController.engine.stop()
                            batchOpen = false
                        }
                        showSettings -> showSettings = false
                        playerId != null -> {
                            playerController.close()
                            playerId = null
                        }
                        else -> tab = CvTab.CALLS
                    }
                }

                // A live recording wins over the armed state. liveCapture is read again with ?.
                // because a delegated state property cannot be smart-cast.
                val banner = when {
                    liveCapture != null -> BannerState.Recording(
                        formatLiveTimer(elapsedMs), liveCapture?.number
                    )

                    health.armed -> BannerState.Armed
                    else -> BannerState.NotArmed
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only one full screen shows, chosen in this order: settings, batch, player,
                    // then the tab content. The post-call sheet and directory editor are drawn
                    // later in the same Box, so they sit on top of whichever screen is showing.
                    if (showSettings) {
                        SettingsScreen(
                            settings = settings ?: SettingsEntity(),
                            onBack = { showSettings = false },
                            onChange = { updated ->
                                appScope.launch { settingsDao.update(updated) }
                            },
                            onChooseAccount = ::chooseGoogleAccount,
                            onSignOut = {
                                appScope.launch {
                                    val current = settingsDao.get()
                                    if (current != null) {
                                        settingsDao.update(current.copy(googleAccount = null))
                                    }
                                }
                            },
                            onExportDiagnostics = ::exportDiagnostics
                        )
                    } else if (batchOpen) {
                        val recording = unlabelled.getOrNull(batchIndex)
                        if (recording == null) {
                            // When the cursor runs past a shrunken list, the batch closes during
                            // composition. Example: 3 unlabelled with index 2, and one gets
                            // labelled elsewhere. The size becomes 2, getOrNull(2) is null, and
                            // the batch shuts.
                            batchOpen = false
                        } else {
                            // Keyed on the id, so the engine loads each recording once per cursor
                            // move, not on every recomposition.
                            // The stored duration in milliseconds is passed on multiplied by 1000.
                            LaunchedEffect(recording.id) {
                                playerController.engine.prepare(File(recording.fileUri), recording.durationMs * 1000)
                            }
                            // The position shown is one-based: index 0 shows as 1 of total.
                            BatchScreen(
                                recording = recording,
                                position = batchIndex + 1,
                                total = unlabelled.size,
                                engine = playerController.engine,
                                onBack = {
                                    playerController.engine.stop()
                                    batchOpen = false
                                },
                                // The cursor does not advance on save: the saved
                                // entity leaves the unlabelled queue, so the same
                                // index already points at the next call.
                                onSaveAndNext = { agent, reference, attachTagToNumber ->
                                    playerController.engine.stop()
                                    labellingController.save(recording, agent, reference, attachTagToNumber)
                                    if (batchIndex >= unlabelled.size - 1) {
                                        // Saving at the last index closes the batch. Example: a
                                        // single unlabelled call (size 1, index 0) closes on save.
                                        batchOpen = false
                                    }
                                },
                                onSkip = {
                                    playerController.engine.stop()
                                    if (batchIndex < unlabelled.size - 1) {
                                        // A skipped recording stays in the queue, so unlike save,
                                        // skip must move the cursor forward to reach the next
                                        // call.
                                        batchIndex++
                                    } else {
                                        batchOpen = false
                                    }
                                }
                            )
                        }
                    } else if (playerId != null) {
                        // The player reads the state prepared by playerController.open. The delete
                        // callback given to the controller clears playerId to leave the player.
                        PlayerScreen(
                            state = player,
                            engine = playerController.engine,
                            onBack = { playerController.close(); playerId = null },
                            onRename = playerController::rename,
                            onNotesChanged = playerController::setNotes,
                            onReferenceChanged = playerController::setReference,
                            onVerifyHash = playerController::verifyHash,
                            onShare = ::shareRecording,
                            onCopyReference = ::copyToClipboard,
                            onSetProtected = playerController::setProtected,
                            onDelete = { playerController.delete { playerId = null } },
                            onTranscribe = ::transcribeWithWarning,
                            onToggleTranscript = playerController::toggleTranscript
                        )
                    } else {
                        CvScreen(
                            tab = tab,
                            onSelectTab = {
                                // The selection belongs to the visible list, which
                                // is about to be swapped out.
                                selecting = false
                                selectedIds = emptySet()
                                tab = it
                            },
                            unlabelledCount = callsState.unlabelledCount,
                            healthNeedsAttention = health.needsAttention
                        ) {
                            when (tab) {
                                CvTab.CALLS -> CallsScreen(
                                    state = callsState,
                                    banner = banner,
                                    onBannerClick = {
                                        if (health.armed) tab = CvTab.HEALTH else reconnectShizuku()
                                    },
                                    onStopRecording = ::stopRecording,
                                    onSettings = { showSettings = true },
                                    onOpenRecording = { id ->
                                        playerController.open(id)
                                        playerId = id
                                    },
                                    onOpenBatch = {
                                        batchIndex = 0
                                        batchOpen = true
                                    },
                                    selection = selectedIds,
                                    selecting = selecting,
                                    onToggleSelect = { id ->
                                        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                                    },
                                    onStartSelecting = { id ->
                                        selecting = true
                                        selectedIds = setOf(id)
                                    },
                                    onCancelSelecting = {
                                        selecting = false
                                        selectedIds = emptySet()
                                    },
                                    onDeleteSelected = {
                                        val ids = selectedIds
                                        selecting = false
                                        selectedIds = emptySet()
                                        // All chosen ids go to one deleteAll call.
                                        appScope.launch { recordingDeleter.deleteAll(ids) }
                                    },
                                    onRetryBackup = { _ ->
                                        // Without a chosen account the backup has nowhere to go.
                                        if (!settings?.googleAccount.isNullOrBlank()) {
                                            // The recording argument is ignored, and the whole
                                            // queue runs again.
                                            backupQueue.runAsync()
                                        } else {
                                            chooseGoogleAccount()
                                        }
                                    },
                                    onFilterChange = callsMonitor::setFilter,
                                    onClearFilter = callsMonitor::clearFilter
                                )

                                CvTab.HEALTH -> HealthScreen(
                                    state = health,
                                    onReconnect = ::reconnectShizuku,
                                    onTestCapture = ::testMicrophone
                                )

                                CvTab.SEARCH -> SearchScreen(
                                    state = searchState,
                                    // Each query string is forwarded as is, including empty ones.
                                    onQueryChange = searchController::setQuery,
                                    onClear = searchController::clear,
                                    onOpen = { id, positionMs ->
                                        playerController.open(id, positionMs)
                                        playerId = id
                                    }
                                )

                                // Every directory action opens the same editor overlay by setting
                                // directoryTarget. The three callbacks differ only in which fields
                                // they prefill.
                                CvTab.DIRECTORY -> DirectoryScreen(
                                    state = directoryState,
                                    onAddToOrganisation = { organisationId ->
                                        directoryTarget = DirectoryEditTarget(organisationId = organisationId)
                                    },
                                    onEdit = { id ->
                                        val row = directoryState.groups
                                            .flatMap { it.entries }
                                            .firstOrNull { it.id == id }
                                        directoryTarget = DirectoryEditTarget(
                                            id = id,
                                            number = row?.number ?: "",
                                            label = row?.label ?: "",
                                            organisationId = row?.organisationId,
                                            recordRule = row?.recordRule
                                        )
                                    },
                                    onAdd = { directoryTarget = DirectoryEditTarget() }
                                )
                            }
                        }
                    }

                    // Saving or skipping both end in dismissSheet, which clears the request and
                    // the notification prompt.
                    pending?.let { recording ->
                        PostCallSheet(
                            recording = recording,
                            onSave = { agent, reference, attachTagToNumber ->
                                labellingController.save(recording, agent, reference, attachTagToNumber)
                                dismissSheet()
                            },
                            onSkip = ::dismissSheet
                        )
                    }

                    directoryTarget?.let { target ->
                        var number by remember(target) { mutableStateOf(target.number) }
                        var label by remember(target) { mutableStateOf(target.label) }
                        // The organisation starts blank and is filled in by the effect below once
                        // its name has been looked up.
                        var organisation by remember(target) { mutableStateOf("") }
                        var rule by remember(target) { mutableStateOf(target.recordRule) }
                        var matchCount by remember(target) { mutableStateOf(0) }
                        var applyToMatches by remember(target) { mutableStateOf(false) }
                        // Restarted on every change to the number. The previous lookup is
                        // cancelled, so only the count for the latest text is kept.
                        LaunchedEffect(target, number) {
                            matchCount = directoryController.existingCallsFor(number)
                        }
                        LaunchedEffect(target) {
                            organisation = directoryController.organisationNameFor(target.organisationId)
                        }
                        DirectoryEditor(
                            title = if (target.id == null) "Add number" else "Edit number",
                            number = number,
                            label = label,
                            organisation = organisation,
                            recordRule = rule,
                            isNew = target.id == null,
                            onNumberChange = { number = it },
                            onLabelChange = { label = it },
                            onOrganisationChange = { organisation = it },
                            onRecordRuleChange = { rule = it },
                            matchCount = matchCount,
                            applyToMatches = applyToMatches,
                            onApplyToMatchesChange = { applyToMatches = it },
                            onSave = {
                                if (number.isBlank() && organisation.isNotBlank()) {
                                    directoryController.createOrganisation(organisation)
                                } else {
                                    directoryController.saveEntry(
                                        target.id,
                                        number,
                                        label,
                                        organisation,
                                        rule,
                                        applyToMatches && matchCount > 0
                                    )
                                }
                                directoryTarget = null
                            },
                            onDelete = target.id?.let { id ->
                                {
                                    directoryController.deleteEntry(id)
                                    directoryTarget = null
                                }
                            },
                            onDismiss = { directoryTarget = null }
                        )
                    }
                }
            }
        }
    }

    private fun chooseGoogleAccount() {
        // Building the picker intent and launching it are both inside runCatching, so a failure in
        // either is only logged.
        runCatching { accountPicker.launch(driveAuth.accountPickerIntent()) }
            .onFailure { Log.e("CV.Main", "account picker failed: ${it.message}") }
    }

    private fun exportDiagnostics() {
        // lifecycleScope ties the chooser to this activity. The report is written on the IO
        // dispatcher, off the main thread.
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { diagnosticsReport.write() }
            }.onSuccess { file ->
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "CallVault diagnostics")
                    // Lets the app chosen in the chooser read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching { startActivity(Intent.createChooser(send, "Send diagnostics")) }
                    .onFailure { Log.e("CV.Main", "share failed: ${it.message}") }
            }.onFailure { e ->
                Log.e("CV.Main", "could not build diagnostics: ${e.message}", e)
                Toast.makeText(this@MainActivity, "Could not build the report", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground. A failure is logged instead of crashing the
        // resume.
        runCatching {
            BroadcastWatchdog(this).evaluate()
            RecordingService.startWatchingIfNeeded(this)
        }.onFailure { Log.w("CV.Main", "watchdog check failed: ${it.message}") }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent, not the one that first launched the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A benchmark intent is handled on its own and returns early. The two notification actions
        // can each act on the same intent.
        if (intent?.action == ACTION_RUN_BENCHMARK) {
            runTranscriptionBenchmark(intent.getLongExtra(EXTRA_RECORDING_ID_BENCH, -1L))
            return
        }
        if (intent?.action == RecordingNotifications.ACTION_LABEL_RECORDING) {
            val recordingId = intent.getLongExtra(RecordingNotifications.EXTRA_RECORDING_ID, -1L)
            // The -1 default together with the positive check ignores an intent that carries no
            // recording id.
            if (recordingId > 0L) {
                sheetRequest.value = recordingId
            }
        }
        // The "transcript ready" notification opens that recording's player with its transcript.
        if (intent?.action == RecordingNotifications.ACTION_OPEN_TRANSCRIPT) {
            val recordingId = intent.getLongExtra(RecordingNotifications.EXTRA_RECORDING_ID, -1L)
            if (recordingId > 0L) {
                playerController.open(recordingId)
                // open starts from a fresh state with the transcript closed.
                playerController.toggleTranscript()
                // The controller is opened first, so the state is ready. Then playerRequest lets
                // the composition set playerId and show the player.
                playerRequest.value = recordingId
            }
        }
    }

    private fun runTranscriptionBenchmark(recordingId: Long) {
        appScope.launch {
            // A non-positive id means "no specific recording".
            val reports = transcriptionBenchmark.sweep(recordingId.takeIf { it > 0L })
            // The fastest successful run wins. Example: factors 0.8, 0.5 (failed) and 1.2 leave
            // 0.8 and 1.2, so best is 0.8 and the summary reads "best 0.80x call time". If every
            // run fails, best is null.
            val best = reports.filter { it.failure == null }.minByOrNull { it.factorOfCall }
            val summary = if (best != null) {
                "Benchmark done \u00b7 best ${"%.2f".format(best.factorOfCall)}x call time"
            } else {
                "Benchmark failed"
            }
            // The last argument marks the result as a success only when at least one run
            // succeeded.
            RecordingNotifications.postTestResult(
                this@MainActivity,
                "Transcription benchmark",
                summary,
                reports.joinToString("\n") { it.line },
                best != null
            )
        }
    }

    private fun dismissSheet() {
        // Clearing sheetRequest hides the sheet. The matching label prompt notification is also
        // removed.
        sheetRequest.value = null
        RecordingNotifications.clearLabelPrompt(this)
    }

    private fun shareRecording() {
        // With no shareable intent from the controller, nothing is launched.
        val intent = playerController.shareIntent() ?: return
        startActivity(Intent.createChooser(intent, "Share recording"))
    }

    private fun copyToClipboard(value: String) {
        // With no clipboard service, the copy is silently skipped.
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("Reference", value))
    }

    private fun transcribeWithWarning() {
        appScope.launch {
            // -1 stands in when no recording is open in the player.
            val recordingId = playerController.state.value.recording?.id ?: -1L
            val warning = transcriptionController.warningFor(recordingId)
            // A warning does not stop the job: it is posted as a notification, and transcription
            // starts regardless.
            if (warning != null) {
                RecordingNotifications.postTranscriptionWarning(
                    this@MainActivity,
                    warning + " Transcribing anyway.",
                )
            }
            playerController.transcribe()
        }
    }

    private fun testMicrophone() {
        appScope.launch {
            val probe = micProbe.run(5)
            // The result is reported as a notification. Its success flag follows whether the probe
            // produced audio.
            RecordingNotifications.postTestResult(
                this@MainActivity,
                "Microphone test",
                if (probe.producedAudio) "Microphone works · peak ${probe.peak}" else "Microphone returned silence",
                "${probe.nonZero} of ${probe.samples} samples carried audio. ${probe.note}.",
                probe.producedAudio,
            )
        }
    }

    private fun stopRecording() {
        // Stopping goes through the service's STOP action rather than a direct call, so the
        // service ends the capture itself.
        startService(
            Intent(this, RecordingService::class.java).setAction("tech.zenneria.callvault.action.STOP")
        )
    }

    private fun reconnectShizuku() {
        // Three cases. If the Shizuku server is not running, the Shizuku app is opened. If
        // permission is held, capture and then the privilege mitigations run in that order.
        // Otherwise permission is requested, and its result is not handled here.
        if (!shizukuManager.isServerRunning) {
            openShizuku()
            return
        }
        if (shizukuManager.hasPermission()) {
            appScope.launch {
                shizukuManager.capture()
                shizukuManager.applyPrivilegeMitigations()
            }
            return
        }
        shizukuManager.requestPermission()
    }

    private fun openShizuku() {
        val launchIntent = packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        if (launchIntent == null) {
            Log.w("CV.Main", "Shizuku is not installed; nothing to open")
            return
        }
        runCatching { startActivity(launchIntent) }
            .onFailure { Log.e("CV.Main", "could not open Shizuku: ${it.message}") }
    }

    private fun requestMissingPermissions() {
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.READ_CALL_LOG)
            add(Manifest.permission.READ_CONTACTS)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is asked for only
            // on those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    companion object {
        /**
         * The action and extra that handleIntent reads to start a benchmark sweep.
         */
        const val ACTION_RUN_BENCHMARK = "tech.zenneria.callvault.action.RUN_BENCHMARK"
        const val EXTRA_RECORDING_ID_BENCH = "benchmark_recording_id"
    }

    /**
     * The directory editor's input. A null id means a new entry. The defaults give a blank Add
     * form, optionally tied to an organisation.
     */
    private data class DirectoryEditTarget(
        val id: Long? = null,
        val number: String = "",
        val label: String = "",
        val organisationId: Long? = null,
        val recordRule: RecordRule? = null
    )
}
