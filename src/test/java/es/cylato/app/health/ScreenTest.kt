/*
 * Drives HealthConnectActivity through its screens as a user would. Each test prepares records,
 * permissions and a stored credential through Fixture and opens the screen with or without a
 * pairing link. It then taps buttons by label and checks the visible lines AppStart.screen
 * returns, with buttons shown in brackets. It also checks the side effects: the stored credential,
 * the state of the unique sync work and whether the backend still accepts a token.
 */
package es.cylato.app.health

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.work.WorkInfo
import androidx.work.WorkManager
import health.sync.CredentialStore
import health.sync.HealthException
import health.sync.HealthRecordExporter
import health.sync.NativeHealthClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.AppStart

class ScreenTest : Fixture() {
    /**
     * single() fails unless exactly one request exists under the unique work name, so a test
     * calling this must have scheduled the work.
     */
    private fun workState() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single().state

    private fun tap(activity: Activity, label: String) = AppStart.tap(activity, label)

    /**
     * A token counts as refused only when posting an empty batch fails with a HealthException
     * whose code is 401. Success, or any other error, gives false.
     */
    private fun tokenRefused(token: String) = runCatching {
        runBlocking { NativeHealthClient.postSamples(token, emptyList()) }
    }.exceptionOrNull().let { it is HealthException && it.code == 401 }

    @Test
    fun noLinkAndNoAccountTellsWhereToConnect() {
        records()
        val activity = open()
        assertEquals(
            listOf(
                "Health Connect",
                "Para conectar Health Connect, abre CylaTo y entra en Perfil > Integraciones > Health Connect de Android.",
                "[Volver a CylaTo]",
            ),
            screen(activity),
        )
        tap(activity, "Volver a CylaTo")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkPairsOverAStoredAccountAndDeletesItsDevice() {
        records()
        // Pairing a device first shows that a new link replaces it: the token changes, the new
        // credential is unconfirmed and the backend refuses the old token.
        val old = pair()
        val controller = launch(code())
        val activity = controller.get()
        assertEquals(
            listOf("Conectar Health Connect", "Los datos se guardarán en la cuenta ana@example.com."),
            screen(activity).take(2),
        )
        assertEquals(listOf("[Continuar y dar permisos]", "[Cancelar]"), screen(activity).takeLast(2))
        val saved = CredentialStore.load(app)!!
        assertNotEquals(old.token, saved.token)
        assertFalse(saved.isConfirmed)
        assertTrue(tokenRefused(old.token))
        // A screen recreated after the link (e.g. rotated) shows the stored link; its code is not paired again.
        val rotated = controller.recreate().get()
        // The recreated activity is settled before it is read, as launch does for the first one.
        AppStart.settle(rotated)
        assertEquals("Los datos se guardarán en la cuenta ana@example.com.", screen(rotated)[1])
        assertEquals(saved, CredentialStore.load(app))
    }

    @Test
    fun linkCodeIsTrimmedAndNeeds20To100Characters() {
        records()
        // %20 on both ends stands for spaces, so this code only pairs once those are trimmed.
        assertEquals("Conectar Health Connect", screen(open("%20" + code() + "%20"))[0])
        // Clearing the stored link lets a code of a rejected length fall back to the no-account
        // text instead of a connected screen.
        CredentialStore.clear(app)
        val unknown = "Este código no es válido o ya se ha usado. Genera otro en tu perfil."
        // Codes of 20 and 100 characters reach the backend and get its unknown-code message. Codes
        // of 19 and 101 are never sent, and the screen acts as if no code were given.
        for (length in listOf(20, 100)) assertEquals(unknown, screen(open("a".repeat(length)))[1])
        for (length in listOf(19, 101)) assertTrue(screen(open("a".repeat(length)))[1].startsWith("Para conectar"))
    }

    @Test
    fun failedPairingShowsTheBackendMessageAndKeepsTheOldLink() {
        records()
        val old = pair()
        val used = code()
        // Redeeming the code here first makes the screen's own attempt fail as an already used
        // code.
        runBlocking { NativeHealthClient.pair(used) }
        val activity = open(used)
        assertEquals("Este código no es válido o ya se ha usado. Genera otro en tu perfil.", screen(activity)[1])
        assertEquals(old, CredentialStore.load(app))
        assertFalse(tokenRefused(old.token))
    }

    @Test
    fun grantingAnyReadPermissionConfirmsSchedulesAndSyncs() {
        records("steps com.mi.health -2h -1h 500\nweight com.mi.health -3h - 70")
        val activity = open(code())
        tap(activity, "Continuar y dar permisos")
        // The dialog asks for every record permission the exporter knows, even though one granted
        // permission is enough.
        assertEquals(HealthRecordExporter.recordPermissions(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        // Only steps is granted, so the weight record is not read and a single sample is sent.
        AppStart.answerPermissions(activity, "READ_STEPS")
        AppStart.settle(activity)
        assertTrue(CredentialStore.load(app)!!.isConfirmed)
        assertEquals(WorkInfo.State.ENQUEUED, workState())
        assertEquals("1 datos enviados a CylaTo.", screen(activity)[3])
        assertEquals(listOf("steps"), stored().map { it.getString("kind") })
    }

    @Test
    fun noPermissionGrantedOffersToTryAgain() {
        records()
        val activity = open(code())
        tap(activity, "Continuar y dar permisos")
        // none grants nothing, which keeps the credential unconfirmed and offers a retry.
        AppStart.answerPermissions(activity, "none")
        AppStart.settle(activity)
        assertEquals(
            listOf(
                "Health Connect",
                "No has dado permiso para leer ningún dato. Puedes volver a intentarlo cuando quieras.",
                "[Volver a intentarlo]",
                "[Volver a CylaTo]",
            ),
            screen(activity),
        )
        assertFalse(CredentialStore.load(app)!!.isConfirmed)
        tap(activity, "Volver a intentarlo")
        assertEquals("Conectar Health Connect", screen(activity)[0])
    }

    @Test
    fun syncNowSendsTheRecordsAndSavesTheTime() {
        grant()
        records("steps com.mi.health -2h -1h 500\nweight com.mi.health -3h - 70")
        pair()
        val activity = open()
        tap(activity, "Sincronizar ahora")
        assertEquals("2 datos enviados a CylaTo.", screen(activity)[3])
        assertTrue(screen(activity)[2].startsWith("Última sincronización: "))
        assertEquals(listOf("steps", "weight"), stored().map { it.getString("kind") })
        assertTrue(CredentialStore.load(app)!!.lastSync > 0)
        // The next run re-reads the overlapping window and re-sends the same ids.
        val ids = stored().map { it.getString("id") }
        tap(activity, "Sincronizar ahora")
        assertEquals("2 datos enviados a CylaTo.", screen(activity)[3])
        // The backend keeps one entry per id, so sending the same records again leaves its stored
        // list unchanged rather than doubled.
        assertEquals(ids, stored().map { it.getString("id") })
    }

    @Test
    fun connectedScreenShowsTheAccountAndOpensHealthConnectSettings() {
        records()
        pair()
        val activity = open()
        assertEquals(
            listOf(
                "Health Connect", "Conectado a ana@example.com.", "Aún no se ha sincronizado.",
                "Se sincroniza solo cada pocas horas.", "[Volver a CylaTo]", "[Sincronizar ahora]",
                "[Permisos de Health Connect]", "[Desconectar]",
            ),
            screen(activity),
        )
        tap(activity, "Permisos de Health Connect")
        assertTrue(shadowOf(activity).nextStartedActivity.action!!.startsWith("android.health.connect.action."))
    }

    @Test
    fun disconnectClearsTheLinkCancelsTheWorkAndDeletesTheDevice() {
        records()
        val credential = pair()
        // Scheduling first gives workState a request to find, so the disconnect can be seen moving
        // it to CANCELLED.
        SyncWorker.schedule(app)
        val activity = open()
        tap(activity, "Desconectar")
        assertEquals(
            "Health Connect está desconectado. Los datos ya importados siguen en tu cuenta hasta que los borres desde tu perfil.",
            screen(activity)[1],
        )
        assertNull(CredentialStore.load(app))
        assertEquals(WorkInfo.State.CANCELLED, workState())
        // Thread.sleep returns Unit, so the right side is always false and only waits. The token
        // is polled up to 100 times, 20 ms apart, about two seconds in all, until the backend
        // refuses it.
        assertTrue((1..100).any { tokenRefused(credential.token) || Thread.sleep(20) != Unit })
    }

    @Test
    fun withoutHealthConnectOffersTheStoreOrItsWebPage() {
        // Without records(), Health Connect is absent, so even with a code the screen offers the
        // install and stores no link.
        val activity = open(code())
        assertEquals(
            listOf(
                "Health Connect",
                "Este móvil necesita la app Health Connect de Google para que CylaTo lea los datos de Mi Fitness, Zepp Life y otras apps.",
                "[Instalar o actualizar Health Connect]",
                "[Volver a CylaTo]",
            ),
            screen(activity),
        )
        assertNull(CredentialStore.load(app))
        tap(activity, "Instalar o actualizar Health Connect")
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
        // With no store app to take the link, the store's web page opens in the browser.
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        // checkActivities(true) makes starting an intent that no activity resolves fail. The store
        // intent is refused, and the screen falls back to the https page the added browser
        // handles.
        shadowOf(app).checkActivities(true)
        tap(activity, "Instalar o actualizar Health Connect")
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata",
            shadowOf(activity).nextStartedActivity.dataString,
        )
        tap(activity, "Volver a CylaTo")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun revokedLinkDropsTheAccountAndTheWorker() {
        grant()
        records()
        val credential = pair()
        SyncWorker.schedule(app)
        val activity = open()
        // Deleting the device on the backend revokes the token without the screen knowing, so the
        // next sync is refused with 401.
        runBlocking { NativeHealthClient.deleteDevice(credential.token) }
        tap(activity, "Sincronizar ahora")
        assertEquals("La vinculación ya no es válida. Vuelve a conectar desde CylaTo.", screen(activity)[1])
        assertNull(CredentialStore.load(app))
        assertEquals(WorkInfo.State.CANCELLED, workState())
    }

    @Test
    fun otherBackendErrorsShowTheirMessageAndNetworkFailuresTheGenericText() {
        grant()
        records()
        pair()
        val activity = open()
        // This server answers every call with 500 and a JSON error, whose text the screen shows as
        // it is.
        val server = answering(500, """{"error": "Estamos en mantenimiento."}""")
        tap(activity, "Sincronizar ahora")
        assertEquals("Estamos en mantenimiento.", screen(activity)[3])
        // Once the server is stopped the connection itself fails, which gives the generic network
        // text instead.
        server.stop(0)
        tap(activity, "Sincronizar ahora")
        assertEquals("No se ha podido sincronizar. Revisa la conexión e inténtalo de nuevo.", screen(activity)[3])
        // Neither failure moves lastSync from 0.
        assertEquals(0L, CredentialStore.load(app)!!.lastSync)
    }
}
