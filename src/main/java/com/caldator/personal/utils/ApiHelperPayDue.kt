/*
 * Posts an empty JSON object with the bearer token to the company pay-due endpoint. Any 2xx code
 * returns the raw response body. Any other code returns a parsed error message, and any exception
 * becomes the fixed text Network Error with no detail.
 */
package com.caldator.personal.utils

import java.net.HttpURLConnection
import java.net.URL

// বকেয়া টাকা পরিশোধ করার জন্য আলাদা ফাইল
internal suspend fun ApiNetwork.payDueRequest(token: String): Pair<Boolean, String> {
    try {
        val conn = URL("${ApiHelper.BASE_URL}/api/company/pay-due").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        conn.doOutput = true
        
        val os = java.io.OutputStreamWriter(conn.outputStream)
        os.write("{}")
        // Flushing pushes the buffered {} onto the connection before reading responseCode sends
        // the request and waits for the reply.
        os.flush()
        
        val responseCode = conn.responseCode
        if (responseCode in 200..299) {
            val res = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream)).use { it.readText() }
            return Pair(true, res)
        } else {
            val err = conn.errorStream?.let { java.io.BufferedReader(java.io.InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            return Pair(false, ApiHelper.parseErrorResponse(err))
        }
    } catch (e: Exception) { return Pair(false, "Network Error") }
}
