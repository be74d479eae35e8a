/*
 * Fetches the filter options for the transactions list with an authenticated GET on the IO
 * dispatcher. The role selects the agent or company path. Success returns (true, raw body), and
 * errors are mapped the same way as in the other request helpers.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiNetwork.fetchTransactionsFiltersRequest(role: String, token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { try {
    // Only the exact string "Agent" picks the agent path. Any other role gets the company filters.
    val basePath = if (role == "Agent") "/api/agent/transactions-filters" else "/api/company/transactions-filters"
    val url = URL(ApiHelper.BASE_URL + basePath)

    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("User-Agent", "Mozilla/5.0")
    conn.setRequestProperty("X-Bypass-Warning", "true")

    // A 2xx status returns the body unparsed, so the caller decodes the JSON.
    val status = conn.responseCode
    if (status in 200..299) {
        val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        return@withContext Pair(true, response)
    } else {
        val errorStream = conn.errorStream
        val response = errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
        return@withContext Pair(false, ApiHelper.parseErrorResponse(response))
    }
} catch (e: Exception) { return@withContext Pair(false, "Network Error") } }
