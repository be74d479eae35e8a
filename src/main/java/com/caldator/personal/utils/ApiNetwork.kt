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
            val conn = open(urlStr, "DELETE", token)
            val code = conn.responseCode
            return Pair(if (code in 200..299) conn.bodyText() else conn.errorText(), code)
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
        val conn = open(ApiHelper.BASE_URL + path, "GET", token)
        if (conn.responseCode in 200..299) Pair(true, conn.bodyText()) else Pair(false, conn.errorText())
    } catch (e: Exception) { Pair(false, "Network Error") }

    // The headers that every request of this app sends
    private fun open(url: String, method: String, token: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("User-Agent", "Mozilla/5.0")
        setRequestProperty("X-Bypass-Warning", "true")
    }

    private fun HttpURLConnection.bodyText() = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }

    private fun HttpURLConnection.errorText() =
        ApiHelper.parseErrorResponse(errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: "")
}
