/*
 * Loads public settings without a token and returns only the "data" object of a successful reply,
 * or null otherwise.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiNetwork.getPublicSettingsRequest(): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val url = URL(ApiHelper.BASE_URL + "/api/public/settings")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        connection.setRequestProperty("X-Bypass-Warning", "true")
        // Only an exact 200 counts. Any other status, even another 2xx, falls through to null.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            // JSONObject throws when the body is not a JSON object, and the catch below turns that
            // into null after printing the stack trace.
            val json = JSONObject(response)
            // If "success" is missing or false, the result is null. If "data" is missing or not an
            // object, optJSONObject returns null.
            if (json.optBoolean("success")) return@withContext json.optJSONObject("data")
        } else connection.errorStream?.close()
        return@withContext null
    } catch (e: Exception) { e.printStackTrace(); return@withContext null }
}
