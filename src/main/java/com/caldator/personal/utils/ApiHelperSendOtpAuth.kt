/*
 * Asks the send-otp endpoint to send a code to the given phone number. It sends no Authorization
 * header, so it works before login. It reports only success, a parsed error or a fixed Network
 * Error.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// OTP পাঠানোর জন্য ফাইল
internal suspend fun ApiNetwork.sendOtpAuthRequest(phone: String): Pair<Boolean, String> {
    try {
        val conn = URL("${ApiHelper.BASE_URL}/api/auth/send-otp").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        conn.doOutput = true
        OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().apply { put("phone", phone) }.toString()) }

        // On any 2xx code the response body is never read and the fixed text OTP Sent is returned.
        // Other codes read the error stream, or an empty string when there is none.
        if (conn.responseCode in 200..299) return Pair(true, "OTP Sent")
        val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
        return Pair(false, ApiHelper.parseErrorResponse(err))
    } catch (e: Exception) { return Pair(false, "Network Error") }
}
