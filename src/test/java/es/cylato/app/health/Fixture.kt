/*
 * Shared base for the Robolectric tests. Before each test a BackendServer starts on a free port,
 * NativeHealthClient is pointed at it and a test WorkManager is set up; after each test that
 * server stops. Helpers follow the app's own order: records and grant prepare Health Connect, code
 * and pair link a device, and open or launch shows HealthConnectActivity. sync then runs the
 * exporter, and stored reads back what the backend kept.
 */
package es.cylato.app.health

import android.app.Activity
import android.content.Intent
import android.health.connect.HealthConnectManager
import android.net.Uri
import android.os.Process
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import health.sync.Credential
import health.sync.CredentialStore
import health.sync.HealthRecordExporter
import health.sync.NativeHealthClient
import healthconnect.ShadowHealthConnectManager
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import start.AppStart

/** Shared set-up: the backend stand-in, Health Connect stand-in, WorkManager and small steps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectManager::class])
abstract class Fixture {
    val app = RuntimeEnvironment.getApplication()!!
    lateinit var backend: BackendServer
    private var healthConnect: HealthConnectManager? = null

    @Before
    fun startBackend() {
        // Port 0 lets the server pick a free port, so its address must be read back through
        // baseUrl rather than assumed.
        backend = BackendServer.start(0)
        NativeHealthClient.baseUrl = backend.baseUrl()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun stopBackend() = backend.stop()

    /** Makes Health Connect present, holding these records (stubs/records.txt format). */
    fun records(lines: String = "") {
        // The manager is installed once per test and then reused, so later calls change the
        // records of the same instance. insert dereferences it with !!, so records must run before
        // insert.
        val manager = healthConnect ?: ShadowHealthConnectManager.install(app).also { healthConnect = it }
        ShadowHealthConnectManager.records(manager, lines)
    }

    fun insert(vararg records: android.health.connect.datatypes.Record) =
        healthConnect!!.insertRecords(records.toList(), Runnable::run) {}

    /**
     * With no names, every record permission is granted. Otherwise a permission matches when its
     * text after the last dot is listed, such as READ_STEPS.
     */
    fun grant(vararg names: String) = HealthRecordExporter.recordPermissions()
        .filter { names.isEmpty() || it.substringAfterLast('.') in names }
        .forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }

    fun code(account: String = ACCOUNT): String = AppStart.issueCode(backend.baseUrl(), account)

    /** Pairs a device with the backend stand-in and stores its credential. */
    fun pair(confirmed: Boolean = true, lastSync: Long = 0): Credential {
        val paired = runBlocking { NativeHealthClient.pair(code()) }
        // The client's credential is always unconfirmed with lastSync 0, so it is rebuilt with the
        // requested flags before it is saved.
        return Credential(paired.token, paired.id, paired.account, confirmed, lastSync).also { CredentialStore.save(app, it) }
    }

    fun open(code: String? = null): Activity = launch(code).get()

    fun launch(code: String? = null): ActivityController<HealthConnectActivity> {
        // A null code gives the bare link with no query, which the screen reads as having no
        // pairing code.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cylato://health-connect" + (code?.let { "?code=$it" } ?: "")))
        return Robolectric.buildActivity(HealthConnectActivity::class.java, link).setup().also { AppStart.settle(it.get()) }
    }

    fun screen(activity: Activity): List<String> = AppStart.screen(activity)

    fun stored(account: String = ACCOUNT): List<JSONObject> {
        val samples = AppStart.stored(backend.baseUrl(), account)
        return (0 until samples.length()).map { samples.getJSONObject(it) }
    }

    fun sync(): Int = runBlocking { HealthRecordExporter.sync(app) }

    /** Syncs these records with every permission granted and returns what the backend stored. */
    fun exported(lines: String): List<JSONObject> {
        grant()
        records(lines)
        pair()
        sync()
        return stored()
    }

    /** A backend that answers every request with this status and body; it notes each batch size. */
    fun answering(status: Int, body: String, batches: MutableList<Int> = ArrayList()): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val text = exchange.requestBody.readBytes().decodeToString()
                // Only requests with a body are counted, so a body-less DELETE adds nothing while
                // an empty posted batch adds 0.
                if (text.isNotEmpty()) batches += JSONObject(text).getJSONArray("samples").length()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
            // Every later request goes to this server instead of the per-test backend, until
            // startBackend sets baseUrl again.
            NativeHealthClient.baseUrl = "http://127.0.0.1:${address.port}"
        }

    companion object {
        const val ACCOUNT = "ana@example.com"
    }
}
