/*
 * Links a CylaTo account to Health Connect on Android, asks for read permissions and shows the
 * sync state, rebuilding the whole screen through ScreenBuilder after clearing it for each state.
 * The entry point is handleIntent, run from onCreate and onNewIntent. It offers an install prompt,
 * pairs a link code through NativeHealthClient, or shows the stored credential as unconfirmed or
 * connected. The confirmation prompt launches the permission contract. Its callback re-saves the
 * credential, schedules SyncWorker and runs syncNow. CredentialStore is the shared state that
 * every step reloads rather than caching, and disconnect or a 401 during sync clears it.
 */
package es.cylato.app.health

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.lifecycleScope
import health.sync.Credential
import health.sync.CredentialStore
import health.sync.HealthException
import health.sync.HealthRecordExporter
import health.sync.NativeHealthClient
import health.sync.ScreenBuilder
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Pantalla que vincula la cuenta con Health Connect, pide los permisos de lectura
 * y muestra el estado de la sincronización.
 */
class HealthConnectActivity : ComponentActivity() {
    private lateinit var ui: ScreenBuilder
    private val client by lazy { HealthConnectClient.getOrCreate(this) }
    /**
     * As a property initializer, the contract is registered while the activity is constructed,
     * before it starts, which the activity result API requires.
     */
    private val requestPermissions = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { granted ->
        val readable = HealthRecordExporter.recordPermissions()
        // One readable permission is enough to go on, so partial grants still sync. An empty
        // result, such as a dismissed dialog, shows the retry message. If no credential is stored,
        // the callback changes nothing on screen.
        if (granted.any { permission -> permission in readable }) {
            CredentialStore.load(this)?.let { account ->
                CredentialStore.save(this, account.copy(account.token, account.id, account.account, true, account.lastSync))
                SyncWorker.schedule(this)
                syncNow()
            }
        } else {
            message("No has dado permiso para leer ningún dato. Puedes volver a intentarlo cuando quieras.", allowRetry = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ScreenBuilder(this)
        setContentView(ui.root)
        // A recreated screen (e.g. after rotation) already handled its link, so it shows the stored state.
        handleIntent(intent.takeIf { savedInstanceState == null })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent lets later reads of intent see this new link rather than
        // the one the activity started with.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (!HealthRecordExporter.isAvailable(this)) {
            installPrompt()
            return
        }
        // Solo se acepta un código de vinculación de 20 a 100 caracteres.
        val linkCode = intent?.data?.getQueryParameter("code")?.trim()
            ?.takeIf { it.length in 20..100 }
        val current = CredentialStore.load(this)
        // The branch order makes a valid link code win over any stored credential, so opening a
        // new link replaces the linked account.
        when {
            linkCode != null -> linkCredential(linkCode, current)
            current == null -> message("Para conectar Health Connect, abre CylaTo y entra en Perfil > Integraciones > Health Connect de Android.")
            !current.isConfirmed -> connectionPrompt(current)
            else -> connected(current)
        }
    }

    private fun connectionPrompt(account: Credential) {
        ui.clear()
        ui.addTitle("Conectar Health Connect")
        ui.addText("Los datos se guardarán en la cuenta ${account.account}.", false)
        ui.addText(
            "CylaTo leerá pasos, sueño, pulso, variabilidad del pulso, peso, grasa corporal, entrenamientos, oxígeno y respiración que guardan Mi Fitness, Zepp Life u otras apps. No escribirá nada en Health Connect.",
            false,
        )
        ui.addText("Si esta no es tu cuenta, cancela.", true)
        ui.addButton("Continuar y dar permisos", true) { requestAccess() }
        ui.addButton("Cancelar", false) { disconnect() }
    }

    private fun requestAccess() {
        val permissions = HealthRecordExporter.recordPermissions().toMutableSet()
        // The background read permission is requested only when the installed Health Connect
        // reports the feature.
        if (HealthRecordExporter.hasBackgroundReadFeature(client)) {
            permissions += HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
        }
        requestPermissions.launch(permissions)
    }

    private fun disconnect() {
        // The credential is loaded before clearing so its token is still available for
        // deleteDevice. A failed server call is ignored, and local state is cleared either way.
        val account = CredentialStore.load(this)
        CredentialStore.clear(this)
        SyncWorker.cancel(this)
        lifecycleScope.launch { account?.let { runCatching { NativeHealthClient.deleteDevice(it.token) } } }
        message("Health Connect está desconectado. Los datos ya importados siguen en tu cuenta hasta que los borres desde tu perfil.")
    }

    private fun linkCredential(code: String, previous: Credential?) {
        ui.clear()
        ui.addTitle("Health Connect")
        ui.addText("Vinculando con tu cuenta…", true)
        lifecycleScope.launch {
            try {
                val credential = NativeHealthClient.pair(code)
                // The old device is removed only after pairing succeeds. If pair throws, the
                // previous credential stays stored untouched.
                previous?.let { runCatching { NativeHealthClient.deleteDevice(it.token) } }
                CredentialStore.save(this@HealthConnectActivity, credential)
                connectionPrompt(credential)
            } catch (e: Exception) {
                // The exception text is shown as is when present, with the fixed hint used only
                // when the message is null.
                message(e.message ?: "No se ha podido vincular. Vuelve a CylaTo y genera otro código.")
            }
        }
    }

    private fun installPrompt() {
        ui.clear()
        ui.addTitle("Health Connect")
        ui.addText("Este móvil necesita la app Health Connect de Google para que CylaTo lea los datos de Mi Fitness, Zepp Life y otras apps.", false)
        ui.addButton("Instalar o actualizar Health Connect", true) { openPlayStore() }
        ui.addButton("Volver a CylaTo", false) { finish() }
    }

    private fun openPlayStore() {
        val uri = Uri.parse(
            "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding",
        )
        // Opening the Play Store app can fail, for example with no store installed. startActivity
        // then throws, and the web listing opens instead.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"))
        }.onFailure {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"),
                ),
            )
        }
    }

    private fun message(text: String, allowRetry: Boolean = false) {
        ui.clear()
        ui.addTitle("Health Connect")
        ui.addText(text, false)
        // The retry button appears only while a credential is still stored, since connectionPrompt
        // needs one.
        if (allowRetry) CredentialStore.load(this)?.let { account ->
            ui.addButton("Volver a intentarlo", true) { connectionPrompt(account) }
        }
        ui.addButton("Volver a CylaTo", allowRetry) { finish() }
    }

    private fun connected(account: Credential, extra: String? = null) {
        ui.clear()
        ui.addTitle("Health Connect")
        ui.addText("Conectado a ${account.account}.", false)
        // A lastSync of 0 means no sync has happened yet. Otherwise the value is read as epoch
        // milliseconds by Date and formatted as a medium date with a short time.
        val lastSync = if (account.lastSync == 0L) {
            "Aún no se ha sincronizado."
        } else {
            "Última sincronización: " +
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(account.lastSync)) + "."
        }
        ui.addText(lastSync, true)
        extra?.let { ui.addText(it, false) }
        ui.addText("Se sincroniza solo cada pocas horas.", true)
        ui.addButton("Volver a CylaTo", true) { finish() }
        ui.addButton("Sincronizar ahora", false) { syncNow() }
        ui.addButton("Permisos de Health Connect", false) { openHealthConnectPermissions() }
        ui.addButton("Desconectar", false) { disconnect() }
    }

    private fun openHealthConnectPermissions() {
        // Any failure to open the Health Connect data screen is swallowed, and the current screen
        // stays as it is.
        runCatching {
            startActivity(Intent(HealthConnectClient.getHealthConnectManageDataIntent(this)))
        }
    }

    private fun syncNow() {
        ui.clear()
        ui.addTitle("Health Connect")
        ui.addText("Sincronizando los últimos 30 días…", true)
        lifecycleScope.launch {
            try {
                val sent = HealthRecordExporter.sync(this@HealthConnectActivity)
                // The credential is reloaded after sync returns, so the connected screen reflects
                // what is stored at that point.
                val account = CredentialStore.load(this@HealthConnectActivity)
                account?.let {
                    connected(
                        it,
                        if (sent == 0) "No había datos nuevos."
                        else "$sent datos enviados a CylaTo.",
                    )
                }
            } catch (e: HealthException) {
                // A 401 is treated as a revoked link, so the credential is removed and background
                // sync stops. Other HealthException messages are shown beneath the connected
                // state. This catch must stay before the general Exception catch, or it would
                // never be reached.
                if (e.code == 401) {
                    CredentialStore.clear(this@HealthConnectActivity)
                    SyncWorker.cancel(this@HealthConnectActivity)
                    message("La vinculación ya no es válida. Vuelve a conectar desde CylaTo.")
                } else {
                    CredentialStore.load(this@HealthConnectActivity)?.let { account ->
                        connected(account, e.message)
                    }
                }
            } catch (e: Exception) {
                // If the credential vanished during the sync, neither catch branch redraws, and
                // the progress text remains.
                CredentialStore.load(this@HealthConnectActivity)?.let { account ->
                    connected(account, "No se ha podido sincronizar. Revisa la conexión e inténtalo de nuevo.")
                }
            }
        }
    }
}
