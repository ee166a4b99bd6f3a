/*
 * Desktop entry point and screens of the app. main first runs ServiceStarter and ServiceRunner to
 * completion, then builds one IncyApp and one StatsViewModel and opens a window whose MainWindow
 * switches between HomePage and SettingsPage. IncyApp holds the JSON file stores in the data
 * folder, and the pages show their state flows through collectAsState, so a store update redraws
 * the page. Button handlers call the repositories, PingService, ShareUtils or the platform
 * helpers, and report outcomes through ToastManager, whose state ToastHost draws over whichever
 * page is open.
 */
package llc.itdev.incy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import llc.itdev.incy.data.local.JsonFileStore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.PreferencesStringFlow
import llc.itdev.incy.data.parser.WireGuardConfigParser
import llc.itdev.incy.data.repository.ServerRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ActiveSubscriptionFlow
import llc.itdev.incy.ping.AutostartEnabler
import llc.itdev.incy.ping.AutostartQuery
import llc.itdev.incy.ping.PingService
import llc.itdev.incy.ping.SelectionListener
import llc.itdev.incy.ping.ServiceCheck
import llc.itdev.incy.ping.ServiceRunner
import llc.itdev.incy.ping.ServiceStarter
import llc.itdev.incy.ping.StatsViewModel
import llc.itdev.incy.ping.ValueCollector
import llc.itdev.incy.platform.AppInfo
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.presentation.ui.screens.AddSelectedAppCoroutine
import llc.itdev.incy.presentation.ui.screens.ClearMessageCoroutine
import llc.itdev.incy.presentation.ui.screens.HomeScreenSingletons
import llc.itdev.incy.presentation.ui.screens.IndexedItemMapper
import llc.itdev.incy.presentation.ui.screens.LazyAppItemContent
import llc.itdev.incy.presentation.ui.screens.LoadInstalledAppsCoroutine
import llc.itdev.incy.presentation.ui.screens.NullResultFunction
import llc.itdev.incy.presentation.ui.screens.SettingsSpacers
import llc.itdev.incy.touchscroll.ServerDetailsText
import llc.itdev.incy.touchscroll.ShareUtils
import llc.itdev.incy.touchscroll.ToastManager
import llc.itdev.incy.touchscroll.ToastType
import llc.itdev.incy.touchscroll.touchScroll

/** The stores and services of one run of the app, over the data folder. */
class IncyApp(dataDir: File = AppPaths.dataDir) {
    /**
     * A missing or unparsable settings.json starts from this default Preferences value, because
     * JsonFileStore falls back to its default when the first read fails.
     */
    val settings = JsonFileStore(
        File(dataDir, "settings.json"),
        PreferencesManager.Preferences.serializer(),
        PreferencesManager.Preferences("", emptyList(), false, "", false, false)
    )
    /**
     * PreferencesManager gets only the read-only settings flow, while SelectionListener gets the
     * whole store.
     */
    val preferences = PreferencesManager(settings.data)
    val selection = SelectionListener(settings)
    val servers = ServerRepository(File(dataDir, "servers.json"))
    /**
     * PingService is handed the same ServerRepository instance whose servers flow the home page
     * draws.
     */
    val pingService = PingService(servers)
    /**
     * Subscriptions are reachable only through activeSubscription, which is built from this
     * store's flow.
     */
    private val subscriptions = JsonFileStore(File(dataDir, "subscriptions.json"), ListSerializer(Subscription.serializer()), emptyList())
    val activeSubscription = ActiveSubscriptionFlow(subscriptions.data)
}

/**
 * The two service calls run and finish before any store is opened or any window exists. An
 * exception from either is rethrown by runBlocking, so main ends without a window.
 */
fun main() {
    runBlocking {
        ServiceStarter.run()
        ServiceRunner.run()
    }
    val app = IncyApp()
    // Built once outside application, so it is not recreated when the window recomposes.
    val stats = StatsViewModel(app.preferences)
    application {
        Window(onCloseRequest = ::exitApplication, title = AppStrings.appTitle, state = rememberWindowState(width = 760.dp, height = 820.dp)) {
            MaterialTheme {
                MainWindow(app, stats)
            }
        }
    }
}

/**
 * The icon flips settingsOpen, which picks both the title and the page. The Box lets ToastHost sit
 * at the bottom centre on top of the page column.
 */
@Composable
private fun MainWindow(app: IncyApp, stats: StatsViewModel) {
    val settingsOpen = remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (settingsOpen.value) AppStrings.settings else AppStrings.appTitle,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { settingsOpen.value = !settingsOpen.value }, content = HomeScreenSingletons.settingsIconLambda)
                }
                // Only the chosen page is in composition, so the other page's remembered state,
                // scope and effects are dropped and start afresh when it is shown again.
                if (settingsOpen.value) SettingsPage(app) else HomePage(app, stats)
            }
            ToastHost(Modifier.align(Alignment.BottomCenter).padding(24.dp))
        }
    }
}

@Composable
private fun HomePage(app: IncyApp, stats: StatsViewModel) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The initial value null is shown as "no subscription" until the flow emits.
    val subscription by app.activeSubscription.collectAsState(null)
    val servers by app.servers.servers.collectAsState()
    val active by app.pingService.activeJobs.collectAsState()
    // A non-null link shows QrDialog, and closing the dialog sets it back to null.
    val qrLink = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize().touchScroll(listState), state = listState) {
        item {
            Section(AppStrings.subscription)
            val current = subscription
            if (current == null) {
                Text(AppStrings.noSubscription, fontSize = 13.sp)
            } else {
                SubscriptionCard(current) { qrLink.value = ShareUtils.resolveLink(current) }
            }
        }
        item(content = HomeScreenSingletons.lazySpacer20Lambda)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Section(AppStrings.servers, Modifier.weight(1f))
                // importConfig runs inside the click handler itself, including the file dialog and
                // the file read.
                OutlinedButton(onClick = { importConfig(app.servers) }) { Label(HomeScreenSingletons.descriptionIconLambda, AppStrings.importConf) }
                Spacer(Modifier.width(8.dp))
                // The list is read at click time, and pingAll runs with its default mode,
                // concurrency, timeout and test URL. The coroutine belongs to this page's scope,
                // so leaving the page cancels it.
                Button(onClick = { scope.launch { app.pingService.pingAll(app.servers.servers.value) } }) {
                    Label(HomeScreenSingletons.speedIconLambda, AppStrings.pingAll)
                }
            }
            if (servers.isEmpty()) Text(AppStrings.noServers, fontSize = 13.sp)
        }
        // Rows are keyed by server id, and a lazy list needs its keys to be unique, so two servers
        // with the same id cannot both be shown.
        items(servers, IndexedItemMapper({ (it as VLESSConfig).id }, servers), IndexedItemMapper(NullResultFunction, servers)) { index ->
            val config = servers[index]
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                ServerDetailsText(config, Modifier.weight(1f), fontSize = 14.sp)
                Text(
                    when {
                        config.id in active -> AppStrings.pinging
                        config.ping == null -> AppStrings.notPinged
                        config.ping < 0 -> AppStrings.failed
                        else -> "${config.ping} ms"
                    },
                    color = config.status.color, fontSize = 13.sp
                )
            }
        }
        item(content = HomeScreenSingletons.lazySpacer20Lambda)
        item { UsageCard(stats) }
    }
    qrLink.value?.let { link -> QrDialog(link) { qrLink.value = null } }
}

/**
 * The traffic and expiry row appears only when the subscription carries userInfo, and the expiry
 * part only when expire is set.
 */
@Composable
private fun SubscriptionCard(subscription: Subscription, onQr: () -> Unit) {
    Text(subscription.displayName(), fontSize = 16.sp, fontWeight = FontWeight.Medium)
    subscription.userInfo?.let { info ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            HomeScreenSingletons.arrowUpIconLambda()
            Text(formatBytes(info.upload), fontSize = 12.sp)
            HomeScreenSingletons.arrowDownIconLambda()
            Text(formatBytes(info.download), fontSize = 12.sp)
            info.expire?.let {
                HomeScreenSingletons.scheduleIconLambda()
                // expire holds epoch seconds. Instant.toString prints ISO-8601 in UTC, and cutting
                // at 'T' keeps only the date.
                Text(java.time.Instant.ofEpochSecond(it).toString().substringBefore('T'), fontSize = 12.sp)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
        OutlinedButton(onClick = {
            ShareUtils.copyToClipboard(ShareUtils.resolveLink(subscription))
            ToastManager.showSuccess(AppStrings.linkCopied)
        }) { Label(HomeScreenSingletons.copyIconLambda, AppStrings.copyLink) }
        OutlinedButton(onClick = onQr) { Label(HomeScreenSingletons.qrCodeIconLambda, AppStrings.showQr) }
    }
}

/**
 * The image is remembered per link, so the 320-pixel QR code is generated once for each link and
 * not on every recomposition.
 */
@Composable
private fun QrDialog(link: String, onClose: () -> Unit) {
    val image = remember(link) { ShareUtils.generateQrImage(link, 320) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(AppStrings.subscription) },
        text = { image?.let { Image(it.toComposeImageBitmap(), null, Modifier.size(320.dp)) } },
        confirmButton = {
            Button(onClick = {
                val file = image?.let { ShareUtils.pickPngFile("subscription", AppStrings.savePng) }
                if (image != null && file != null) {
                    if (ShareUtils.savePng(image, file)) ToastManager.showSuccess(AppStrings.pngSaved)
                    else ToastManager.showError(AppStrings.pngFailed)
                }
            }) { Text(AppStrings.savePng) }
        },
        dismissButton = { OutlinedButton(onClick = onClose) { Text(AppStrings.close) } }
    )
}

/**
 * check is null until the first ServiceCheck finishes and shows as empty text. A failed Result
 * shows the unreadable label.
 */
@Composable
private fun UsageCard(stats: StatsViewModel) {
    val state by stats.state.collectAsState()
    val snapshot by stats.snapshot.collectAsState()
    val check = remember { mutableStateOf<Result<Boolean>?>(null) }
    // Keyed on state, so the check runs again after each change to the usage record, such as a
    // pause or resume.
    LaunchedEffect(state) { check.value = ServiceCheck.run() }
    Section(AppStrings.usage)
    Text(
        check.value?.fold({ if (it) AppStrings.tracking else AppStrings.paused }, { AppStrings.unreadable }) ?: "",
        fontSize = 13.sp
    )
    // For bestDay, a null topLabel or record is skipped; with both null the value is an empty
    // string.
    listOf(
        AppStrings.today to formatDuration(snapshot.todayMs),
        AppStrings.goal to formatDuration(snapshot.goalMs),
        AppStrings.week to formatDuration(snapshot.weekMs),
        AppStrings.sessions to snapshot.sessionCount.toString(),
        AppStrings.total to formatDuration(snapshot.totalTimeMs),
        AppStrings.longest to formatDuration(snapshot.longestMs),
        AppStrings.streak to snapshot.streak.toString(),
        AppStrings.bestDay to listOfNotNull(snapshot.topLabel, snapshot.record?.let(::formatDuration)).joinToString(" "),
    ).forEach { (label, value) ->
        Row { Text(label, fontSize = 13.sp, modifier = Modifier.width(120.dp)); Text(value, fontSize = 13.sp) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
        // A null sessionStart means tracking is paused, so only Resume is enabled. Once a session
        // has started, only Pause is enabled.
        Button(onClick = { stats.resumeTracking() }, enabled = state.sessionStart == null) { Text(AppStrings.resume) }
        OutlinedButton(onClick = { stats.pauseTracking() }, enabled = state.sessionStart != null) { Text(AppStrings.pause) }
    }
    Spacer(Modifier.padding(bottom = 48.dp))
}

/**
 * Each LaunchedEffect here lives as long as the page is shown: autostart is queried once, the
 * installed apps are loaded on the IO dispatcher, and the preference strings are fed to the
 * selection listener.
 */
@Composable
private fun SettingsPage(app: IncyApp) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val autostart = remember { mutableStateOf<Boolean?>(null) }
    val apps = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    // The initial value is the settings store's current values, so the first frame already has the
    // saved selection.
    val selectedPaths = app.preferences.values.collectAsState(app.settings.data.value.values)
    val summary = SelectionListener.getStateHolder(app.selection)
    LaunchedEffect(Unit) { autostart.value = AutostartQuery.run() }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { LoadInstalledAppsCoroutine(apps)() } }
    LaunchedEffect(app.selection) { PreferencesStringFlow(app.settings.data).collect(ValueCollector(app.selection)) }
    // Keyed on the message text, so a new message cancels the pending clear of the previous one
    // and starts its own.
    LaunchedEffect(message.value) { if (message.value.isNotEmpty()) ClearMessageCoroutine(message)() }
    val colors = LocalAppColors.current
    val list = apps.value
    LazyColumn(Modifier.fillMaxSize().touchScroll(listState), state = listState) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(AppStrings.autostart, Modifier.weight(1f))
                // The switch stays disabled until the first query answers. After each toggle the
                // state is queried again, so the switch shows the real setting even when enabling
                // failed.
                Switch(checked = autostart.value == true, enabled = autostart.value != null, onCheckedChange = { enabled ->
                    scope.launch {
                        runCatching { AutostartEnabler.run(enabled) }.onFailure { ToastManager.showError(AppStrings.autostartFailed) }
                        autostart.value = AutostartQuery.run()
                    }
                })
            }
        }
        item(content = SettingsSpacers.spacerLambda)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Section(AppStrings.bypassApps, Modifier.weight(1f))
                Button(onClick = { scope.launch { AddSelectedAppCoroutine(AppStrings, app.selection, message, selectedPaths)() } }) {
                    Text(AppStrings.addApp)
                }
            }
            if (summary.value.isNotEmpty()) Text("${AppStrings.bypassing}: ${summary.value}", fontSize = 13.sp)
            if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        item(content = SettingsSpacers.spacerLambda)
        val rows = LazyAppItemContent(list, colors, selectedPaths, app.selection)
        // Apps are keyed by executablePath, which therefore must be unique within the list.
        items(list, IndexedItemMapper({ (it as AppInfo).executablePath }, list), IndexedItemMapper(NullResultFunction, list)) { index ->
            rows(this, index)
        }
    }
}

/** A lazy list's items by index, with the project's key and content-type mappers. */
private fun LazyListScope.items(
    list: List<Any?>,
    keys: IndexedItemMapper,
    contentTypes: IndexedItemMapper,
    content: @Composable LazyItemScope.(Int) -> Unit
) = items(list.size, { keys(it)!! }, contentTypes, content)

/**
 * Nothing is drawn while toastState is null.
 */
@Composable
private fun ToastHost(modifier: Modifier) {
    val toast = ToastManager.toastState.value ?: return
    // The timer is keyed on the toast object. When it ends, the toast is cleared only if that same
    // instance is still showing, so an older toast's timer cannot remove a newer one.
    LaunchedEffect(toast) {
        delay(toast.durationMs)
        if (ToastManager.toastState.value === toast) ToastManager.toastState.value = null
    }
    val background = when (toast.type) {
        ToastType.SUCCESS -> Color(0xFF1F7A4D)
        ToastType.ERROR -> Color(0xFFB42318)
        ToastType.INFO -> Color(0xFF344054)
    }
    Box(modifier.background(background, RoundedCornerShape(8.dp)).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(toast.message, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
private fun Section(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier.padding(vertical = 6.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Meant for a button's content row: icon, a 6 dp gap, then the text.
 */
@Composable
private fun Label(icon: @Composable () -> Unit, text: String) {
    icon()
    Spacer(Modifier.width(6.dp))
    Text(text)
}

/** Reads a WireGuard/AmneziaWG .conf chosen by the user into the server list. */
private fun importConfig(servers: ServerRepository) {
    // A null owner frame is passed, and only names ending in .conf, in any letter case, pass the
    // filter.
    val dialog = FileDialog(null as Frame?, AppStrings.importConf, FileDialog.LOAD)
    dialog.setFilenameFilter { _, name -> name.endsWith(".conf", ignoreCase = true) }
    dialog.isVisible = true
    // A cancelled dialog leaves directory or file null, and the function returns without a toast.
    val file = File(dialog.directory ?: return, dialog.file ?: return)
    // Only ConfigException is turned into an error toast; any other exception, such as an
    // IOException from readText, leaves this function.
    try {
        servers.add(WireGuardConfigParser.parseConfig(file.readText(), defaultCountry = null))
        ToastManager.showSuccess(AppStrings.imported)
    } catch (e: WireGuardConfigParser.ConfigException) {
        ToastManager.showError(e.message ?: AppStrings.importConf)
    }
}

/**
 * Whole hours, then minutes within the hour, with seconds dropped: 5,400,000 ms is 1 hour and 90
 * minutes, 90 % 60 = 30, so "1:30".
 */
private fun formatDuration(ms: Long): String = "%d:%02d".format(ms / 3_600_000, ms / 60_000 % 60)

/**
 * The divisor is 2^30, so 1,610,612,736 bytes gives "1.5 GB". String.format uses the default
 * locale, so the decimal separator may be a comma.
 */
private fun formatBytes(bytes: Long): String = "%.1f GB".format(bytes / 1_073_741_824.0)
