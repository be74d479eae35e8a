package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The blocking requests behind ApiHelper, which runs them on Dispatchers.IO. Most of them stand in
 * files of their own as extensions of this object; the ones below have no other place.
 */
object ApiNetwork {
    /**
     * urlStr must be a full URL, as for postRequest. The pair is (raw body on 2xx, else the parsed
     * error; HTTP status, or -1 when no answer came).
     */
    fun deleteRequest(urlStr: String, token: String): Pair<String, Int> {
        try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.setRequestProperty("X-Bypass-Warning", "true")

            val code = conn.responseCode
            if (code in 200..299) return Pair(BufferedReader(InputStreamReader(conn.inputStream)).readText(), code)
            val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            return Pair(ApiHelper.parseErrorResponse(err), code)
        } catch (e: Exception) { e.printStackTrace(); return Pair("Network Error: ${e.message}", -1) }
    }

    fun fetchDashboardStatsRequest(token: String) = getRequest("/api/company/dashboard-stats", token)

    suspend fun createAgentRequest(token: String, name: String, email: String, phone: String, pass: String): Pair<Boolean, String> {
        val body = JSONObject().apply { put("name", name); put("email", email); put("phone", phone); put("password", pass) }
        return postRequest("${ApiHelper.BASE_URL}/api/company/agents", token, body.toString())
    }

    fun fetchAgentsRequest(token: String) = getRequest("/api/company/agents", token)

    fun fetchDevicesRequest(token: String) = getRequest("/api/company/devices", token)

    // The contract of fetchMyProfileRequest: (true, raw body) on 2xx, (false, parsed error)
    // otherwise, and "Network Error" on any exception.
    private fun getRequest(path: String, token: String): Pair<Boolean, String> = try {
        val conn = URL(ApiHelper.BASE_URL + path).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")

        if (conn.responseCode in 200..299) {
            Pair(true, BufferedReader(InputStreamReader(conn.inputStream)).readText())
        } else {
            val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            Pair(false, ApiHelper.parseErrorResponse(err))
        }
    } catch (e: Exception) { Pair(false, "Network Error") }
}
