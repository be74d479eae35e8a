/*
 * Sends an authenticated GET to /api/auth/me on the IO dispatcher and returns the result as a
 * Pair. The first value tells the caller whether the request succeeded.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * For a 2xx status the Pair is (true, raw body). For other statuses it is (false, result of
 * ApiHelper.parseErrorResponse). Any Exception thrown inside, such as a bad URL or an I/O failure,
 * becomes (false, "Network Error").
 */
suspend fun ApiNetwork.fetchMyProfileRequest(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { try {
    val url = URL(ApiHelper.BASE_URL + "/api/auth/me")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("User-Agent", "Mozilla/5.0")
    conn.setRequestProperty("X-Bypass-Warning", "true")

    // Reading responseCode is what sends the request, so nothing goes over the network before this
    // line.
    val status = conn.responseCode
    if (status in 200..299) {
        val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        return@withContext Pair(true, response)
    } else {
        val errorStream = conn.errorStream
        // errorStream is null when there is no error body, and an empty string then goes to the
        // parser.
        val response = errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
        return@withContext Pair(false, ApiHelper.parseErrorResponse(response))
    }
} catch (e: Exception) { return@withContext Pair(false, "Network Error") } }
