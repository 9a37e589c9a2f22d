package com.brivofen.ui.di

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.web.WebAuthFlow
import com.brivofen.data.auth.web.WebAuthPage
import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.deviceauth.DeviceAuthApi
import com.brivofen.data.deviceauth.DeviceAuthRepository
import com.brivofen.data.network.ktor.DesktopDeviceMetadata
import com.brivofen.data.network.probe.JvmLatencyProbe
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.FileSecureStore
import com.brivofen.network.AlwaysOnlineNetworkMonitor
import com.brivofen.stubs.StandInServer
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.platform.AppConfig
import com.brivofen.ui.platform.DesktopWebAuthLauncher
import com.brivofen.ui.platform.ExternalUrlOpener
import com.brivofen.ui.platform.UnavailableBiometricGate
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.BeforeTest

/**
 * One app installation against the in-process stand-in: the program's own [SkikoNetworkGraph] and
 * [SkikoDataGraph], wired as `DesktopUiGraph` wires them, over files of its own. The browser is
 * replaced by [opened], which records the pages the app asks it to open.
 */
internal class StandInGraph(private val server: StandInServer) : AutoCloseable {
    private val dir: File = Files.createTempDirectory("graph").toFile()
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val secureStore = FileSecureStore(File(dir, "secure"))
    private val probeClient = HttpClient(OkHttp) { expectSuccess = false }
    private val ports = SkikoGraphPorts(
        appConfig = object : AppConfig {
            override val apiBaseUrl = server.apiBaseUrl
            override val webBaseUrl = server.webBaseUrl
            override val versionName = "1.0.0"
        },
        appScope = appScope,
        engine = OkHttp.create(),
        secureStore = secureStore,
        preferencesStore = { DesktopPreferencesStore(File(dir, "$it.json")) },
        ioDispatcher = Dispatchers.IO,
        devicePlatform = "linux",
    )
    private val resolver = buildApiEndpointResolver(
        probeClient, ports.preferencesStore, DesktopCountryProvider(),
        server.apiBaseUrl, server.webBaseUrl, "", "", "",
    )
    val network = SkikoNetworkGraph(ports, resolver, { DesktopDeviceMetadata(it, "1.0.0") }, null, probeClient)
    val data = SkikoDataGraph(
        ports, network, { databaseBuilder(File(dir, "database")).build() }, null, null, JvmLatencyProbe(), { false },
    )

    /** What a TV host supplies as [UiGraph.deviceAuthRepository] (the desktop graph leaves it null). */
    val deviceAuthRepository =
        DeviceAuthRepository(DeviceAuthApi(network.publicClient, server.apiBaseUrl), data.authRepository, network.deviceInfoSource)

    /** Pages the app opened in the browser. */
    val opened = mutableListOf<String>()
    val urlOpener = object : ExternalUrlOpener {
        override fun openInWebView(url: String, onNavigate: ((String) -> Boolean)?, onClosed: (() -> Unit)?) {
            opened += url
        }
        override fun openExternal(url: String) {
            opened += url
        }
    }

    /** The members of [UiGraph] that view models taking the whole graph read. */
    val uiGraph: UiGraph = Proxy.newProxyInstance(UiGraph::class.java.classLoader, arrayOf(UiGraph::class.java)) { _, method, _ ->
        when (method.name) {
            "getReferralRepository" -> data.referralRepository
            "getExternalUrlOpener" -> urlOpener
            else -> error("not wired in tests: ${method.name}")
        }
    } as UiGraph

    val webAuthLauncher = DesktopWebAuthLauncher(WebAuthFlow(secureStore), data.authRepository, resolver, appScope)

    /** The shared auth view model, with the arguments `createSharedAuthViewModel` passes; [auth] is the session it reads. */
    fun sharedAuthViewModel(auth: AuthRepository = data.authRepository) = SharedAuthViewModel(
        auth,
        data.devicesRepository,
        webAuthLauncher,
        AlwaysOnlineNetworkMonitor(),
        UnavailableBiometricGate(),
        data.settingsStores.biometricPreferences,
        resolver,
        ports.appConfig,
        urlOpener,
        data.workingSetRepository,
        data.entitlementRefresh,
    )

    /**
     * What the browser does after the launcher opened the sign-in page: the user signs in there with
     * [email], and the page's `brivofen://auth/callback` redirect comes back to the launcher.
     */
    fun signInOnWeb(email: String) {
        val authUrl = WebAuthFlow(secureStore).buildAuthUrl(server.webBaseUrl, "en", WebAuthPage.LOGIN)
        check(webAuthLauncher.handleCallbackUrl(submitWebForm(authUrl, mapOf("email" to email)).headers().firstValue("Location").get()))
    }

    override fun close() {
        appScope.cancel()
        probeClient.close()
    }
}

/**
 * View models run on a real main thread here, since their calls to the stand-in take real time;
 * each test gets a fresh stand-in and app installations ([app]) that end with it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class StandInViewModelTest {
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val graphs = mutableListOf<StandInGraph>()

    @BeforeTest
    fun setMainThread() = Dispatchers.setMain(main)

    @AfterTest
    fun endApps() {
        graphs.forEach(StandInGraph::close)
        Dispatchers.resetMain()
        main.close()
    }

    fun withStandIn(block: suspend StandInServer.() -> Unit) = runTest {
        StandInServer(0, 0).start().use { it.block() }
    }

    internal fun StandInServer.app() = StandInGraph(this).also { graphs += it }

    /** Waits in real time (the test scheduler would skip delays) until [condition] holds. */
    suspend fun eventually(condition: suspend () -> Boolean) = withContext(Dispatchers.Default) {
        withTimeout(60_000) { while (!condition()) delay(20) }
    }
}

/**
 * What a browser does with a stand-in web page's form: opens [pageUrl], keeps the values the page fills
 * in, sets [typed] (what the user enters or presses) and posts the form back; the answer is not followed.
 */
internal fun submitWebForm(pageUrl: String, typed: Map<String, String>): HttpResponse<String> {
    val http = java.net.http.HttpClient.newHttpClient()
    val page = http.send(HttpRequest.newBuilder(URI(pageUrl)).build(), HttpResponse.BodyHandlers.ofString()).body()
    val fields = Regex("name=\"([a-z_]+)\" value=\"([^\"]*)\"").findAll(page)
        .associate { it.groupValues[1] to it.groupValues[2].replace("&amp;", "&") } + typed
    val form = fields.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
    return http.send(
        HttpRequest.newBuilder(URI(pageUrl.substringBefore('?')))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString(),
    )
}
