/*
 * Builds a paged, filtered transaction query and GETs it on the IO dispatcher. The role chooses
 * the agent or company endpoint. Empty filters and "all" filters are dropped, and each value that
 * is kept is encoded. The result comes back as the same success/body Pair used by the other
 * request helpers.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiNetwork.fetchTransactionsRequest(page: Int, provider: String, deviceId: String, agentId: String, status: String, search: String, role: String, token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { try {
    // Page size is fixed at 50, and page is sent as given with no range check.
    val queryParams = mutableListOf("limit=50", "page=$page")
    // A filter that is empty or exactly "all" is left out. Search has no "all" case and is sent
    // whenever it is non-empty.
    if (provider.isNotEmpty() && provider != "all") queryParams.add("provider=${URLEncoder.encode(provider, "UTF-8")}")
    if (deviceId.isNotEmpty() && deviceId != "all") queryParams.add("deviceId=${URLEncoder.encode(deviceId, "UTF-8")}")
    if (agentId.isNotEmpty() && agentId != "all") queryParams.add("agentId=${URLEncoder.encode(agentId, "UTF-8")}")
    if (status.isNotEmpty() && status != "all") queryParams.add("status=${URLEncoder.encode(status, "UTF-8")}")
    // Every value is URL-encoded, so spaces, "&" and non-ASCII text stay within their parameter.
    if (search.isNotEmpty()) queryParams.add("search=${URLEncoder.encode(search, "UTF-8")}")

    // Only the exact, case-sensitive "Agent" selects the agent path. Every other value, including
    // an empty string, uses the company payment-messages path.
    val basePath = if (role == "Agent") "/api/agent/transactions" else "/api/company/payment-messages"
    // Example: page 2, provider "all", status "paid" and search "a b" give
    // "?limit=50&page=2&status=paid&search=a+b", because URLEncoder turns a space into "+".
    val url = URL(ApiHelper.BASE_URL + basePath + "?" + queryParams.joinToString("&"))

    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("User-Agent", "Mozilla/5.0")
    conn.setRequestProperty("X-Bypass-Warning", "true")

    // The non-2xx and exception handling is the same as in the profile request, so callers can
    // treat both Pairs alike.
    val responseCode = conn.responseCode
    if (responseCode in 200..299) {
        val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        return@withContext Pair(true, response)
    } else {
        val errorStream = conn.errorStream
        val response = errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
        return@withContext Pair(false, ApiHelper.parseErrorResponse(response))
    }
} catch (e: Exception) { return@withContext Pair(false, "Network Error") } }
