/*
 * Talks JSON over HTTP to the account backend. pair, postSamples and deleteDevice each choose a
 * method, path and body and go through request. request runs on the IO dispatcher, sends the
 * bearer token when one is given and returns the response text or throws. baseUrl is read afresh
 * on every call, so setting it redirects all later requests at once.
 */
package health.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del backend de la cuenta: vincula el dispositivo, envía las muestras y lo borra.
 * Cualquier respuesta que no sea 2xx lanza [HealthException] con el código y el mensaje del backend.
 */
object NativeHealthClient {
    /** Dirección base del backend; quien arranca la app la fija. */
    @Volatile
    var baseUrl: String = "http://127.0.0.1:8080"

    /** Canjea un código de vinculación por una credencial nueva, aún sin confirmar. */
    suspend fun pair(code: String): Credential {
        val json = JSONObject(request("POST", "/pair", null, JSONObject().put("code", code)))
        // The credential built here is always unconfirmed with lastSync 0; a caller that needs
        // other flags has to build a copy.
        return Credential(json.getString("token"), json.getString("id"), json.getString("account"), false, 0L)
    }

    suspend fun deleteDevice(token: String) {
        request("DELETE", "/device", token, null)
    }

    suspend fun postSamples(token: String, samples: List<JSONObject>) {
        request("POST", "/samples", token, JSONObject().put("samples", JSONArray(samples)))
    }

    private suspend fun request(method: String, path: String, token: String?, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 30_000
                connection.readTimeout = 30_000
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                // For a non-2xx status the body comes from errorStream, which can be null. The
                // orEmpty below turns that into empty text instead of failing.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
                if (status !in 200..299) {
                    // A body that is not JSON, or whose error field is missing or blank, falls
                    // back to the generic message with the status. For example, an empty 500 reply
                    // gives the text ending in (500).
                    val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw HealthException(status, error?.takeIf { it.isNotBlank() } ?: "El servidor ha respondido con un error ($status).")
                }
                text
            } finally {
                connection.disconnect()
            }
        }
}
