/*
 * Generic authenticated POST. The caller supplies the full URL, the token and an already
 * serialized JSON body, and gets back a success flag with either the raw response text or a parsed
 * error. Unlike the login helper, any 2xx code counts as success and the body is not inspected.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

// ========== সমস্ত POST রিকোয়েস্ট হ্যান্ডেল করার জেনেরিক ফাংশন (Helper) ==========
internal suspend fun ApiNetwork.postRequest(urlStr: String, token: String, body: String): Pair<Boolean, String> {
    try {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        conn.doOutput = true

        // The body is written exactly as given, with no JSON check. Closing the writer through use
        // ends the request body before the response code is read.
        OutputStreamWriter(conn.outputStream).use { it.write(body) }

        val responseCode = conn.responseCode
        if (responseCode in 200..299) {
            return Pair(true, BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
        } else {
            val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            return Pair(false, ApiHelper.parseErrorResponse(err))
        }
    } catch (e: Exception) { e.printStackTrace(); return Pair(false, "Network Error: ${e.message}") }
}
