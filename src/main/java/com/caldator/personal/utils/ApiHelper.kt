/*
 * Wraps the app's HTTP calls to the server at BASE_URL as suspend functions that each switch to
 * Dispatchers.IO, so callers can run them from any coroutine without blocking their own thread.
 * Most functions only pass their arguments to ApiNetwork and return its result unchanged.
 * checkRegistration, activateDevice and changePassword build their HttpURLConnection requests here
 * and never throw to the caller. Instead they report failure as a false first element, with text
 * from parseErrorResponse or from the caught exception. No state is shared beyond BASE_URL, so the
 * calls need no particular order.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Stateless singleton, so every member is reached as ApiHelper.member without creating an
 * instance.
 */
object ApiHelper {
    /**
     * Trailing slashes are stripped so that joining "$BASE_URL/api/..." never produces a double
     * slash. The system property caldator.api.url, where set, points it at another server.
     */
    internal val BASE_URL = (System.getProperty("caldator.api.url") ?: "https://api.service.example").trimEnd('/')

    /**
     * The nullable result comes straight from ApiNetwork, and this wrapper only adds the
     * dispatcher switch.
     */
    suspend fun getPublicSettings(): JSONObject? = withContext(Dispatchers.IO) { ApiNetwork.getPublicSettingsRequest() }

    suspend fun login(email: String, pass: String, expectedRole: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.loginRequest(email, pass, expectedRole) }

    suspend fun verifyLogin(email: String, pass: String, otp: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.verifyLoginRequest(email, pass, otp) }

    // ==========================================
    // 🟢 DEVICE AUTHORIZATION
    // ==========================================
    suspend fun checkRegistration(deviceCode: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            // deviceCode is appended to the path as given, with no encoding step.
            val urlStr = "$BASE_URL/api/devices/check-registration/$deviceCode"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            conn.setRequestProperty("X-Bypass-Warning", "true")

            // Any status other than 200, including other 2xx codes, skips the body and falls
            // through to the final (false, null).
            if (conn.responseCode == 200) {
                val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val jsonResponse = JSONObject(response)
                // getBoolean throws when "registered" is missing or not a boolean, and the catch
                // below turns that into (false, null), the same result as an unregistered device.
                if (jsonResponse.getBoolean("registered")) {
                    // An empty or absent customName becomes null. For example, {"registered":true}
                    // gives (true, null), while {"registered":true,"customName":"Till 2"} gives
                    // (true, "Till 2").
                    val customName = jsonResponse.optString("customName", "")
                    return@withContext Pair(true, if (customName.isEmpty()) null else customName)
                }
                return@withContext Pair(false, null)
            }
        } catch (e: Exception) { e.printStackTrace() }
        // This is reached on a non-200 status or after any exception, so callers cannot tell a
        // network failure from an unregistered device.
        return@withContext Pair(false, null)
    }

    suspend fun activateDevice(deviceCode: String, deviceName: String, customName: String, token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/api/devices/activate")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            conn.setRequestProperty("X-Bypass-Warning", "true")
            // doOutput must be true before conn.outputStream is requested, or HttpURLConnection
            // refuses to open a stream for the body.
            conn.doOutput = true

            val jsonParam = JSONObject()
            jsonParam.put("deviceCode", deviceCode)
            jsonParam.put("deviceName", deviceName)
            jsonParam.put("customName", customName)

            // The body is written and the writer closed before responseCode is read, because
            // reading the status sends the request.
            OutputStreamWriter(conn.outputStream).use { it.write(jsonParam.toString()) }

            val responseCode = conn.responseCode
            // Only 200 and 201 count as success, so a 204 or any other 2xx takes the error path.
            if (responseCode == 200 || responseCode == 201) {
                return@withContext Pair(true, "Device registered successfully")
            } else {
                // errorStream is null when the server sent no error body, so the text falls back
                // to "" and the result reads, for example, "HTTP 500: Unknown API error".
                val response = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } } ?: ""
                return@withContext Pair(false, "HTTP $responseCode: ${parseErrorResponse(response)}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // e.message can be null, which yields the text "Network Error: null".
            return@withContext Pair(false, "Network Error: ${e.message}")
        }
    }

    // ==========================================
    // API CALLS (GENERIC METHODS)
    // ==========================================
    suspend fun post(urlStr: String, body: String, token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.postRequest(urlStr, token, body) }

    /**
     * Unlike the other wrappers, this returns a (String, Int) pair straight from
     * ApiNetwork.deleteRequest.
     */
    suspend fun delete(urlStr: String, token: String): Pair<String, Int> = withContext(Dispatchers.IO) { ApiNetwork.deleteRequest(urlStr, token) }

    // ==========================================
    // API CALLS
    // ==========================================

    suspend fun fetchDashboardStats(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.fetchDashboardStatsRequest(token) }

    suspend fun payDue(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.payDueRequest(token) }

    suspend fun createAgent(token: String, name: String, email: String, phone: String, pass: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.createAgentRequest(token, name, email, phone, pass) }

    suspend fun sendOtpAuth(phone: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.sendOtpAuthRequest(phone) }

    // 🔐 apiChangePassword (POST /api/auth/change-password)
    suspend fun changePassword(token: String, newPass: String, otp: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Any exception, including a failed connection, returns (false, "Network Error") without
        // the exception text and without printing a stack trace.
        try {
            val url = URL("$BASE_URL/api/auth/change-password")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.setRequestProperty("X-Bypass-Warning", "true")
            conn.doOutput = true

            val jsonParam = JSONObject()
            jsonParam.put("newPassword", newPass)
            jsonParam.put("otp", otp)

            OutputStreamWriter(conn.outputStream).use { it.write(jsonParam.toString()) }
            val code = conn.responseCode
            // Any 2xx counts as success here, which is wider than the 200/201 check in
            // activateDevice.
            if (code in 200..299) return@withContext Pair(true, "Password changed successfully")
            else {
                val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } } ?: ""
                // Unlike activateDevice, the message carries no "HTTP <code>:" prefix, only the
                // parsed server text.
                return@withContext Pair(false, parseErrorResponse(err))
            }
        } catch (e: Exception) { return@withContext Pair(false, "Network Error") }
    }

    suspend fun fetchMyProfile(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.fetchMyProfileRequest(token) }

    suspend fun updateProfile(token: String, phone: String, companyName: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.updateProfileRequest(token, phone, companyName) }

    suspend fun fetchAgents(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.fetchAgentsRequest(token) }

    suspend fun fetchDevices(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.fetchDevicesRequest(token) }

    /**
     * role and token are passed to ApiNetwork in the reverse order of this function's parameters.
     */
    suspend fun fetchTransactionsFilters(token: String, role: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.fetchTransactionsFiltersRequest(role, token) }

    /**
     * page defaults to 1 and is passed first, and the filter strings follow in a different order
     * from this signature, so a change to either signature must keep the argument mapping aligned.
     */
    suspend fun fetchTransactions(token: String, role: String, provider: String, deviceId: String, agentId: String, status: String, search: String, page: Int = 1): Pair<Boolean, String> = withContext(Dispatchers.IO) { ApiNetwork.fetchTransactionsRequest(page, provider, deviceId, agentId, status, search, role, token) }

    // Helper to clean up API error messages
    internal fun parseErrorResponse(response: String?): String {
        // Null, empty and whitespace-only input all give "Unknown API error".
        if (response.isNullOrBlank()) return "Unknown API error"
        // A JSON object without "message" also gives "Unknown API error". Text that is not a JSON
        // object, such as an HTML error page or a JSON array, throws in the constructor and
        // returns "Server Error: " followed by at most its first 100 characters.
        return try { JSONObject(response).optString("message", "Unknown API error") } catch (e: Exception) { "Server Error: ${response.take(100)}" }
    }

}
