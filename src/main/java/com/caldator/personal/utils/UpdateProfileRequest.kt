/*
 * Sends a PUT to the profile update endpoint with a bearer token and a JSON body of phone and
 * company name, returning a success flag and a message. Error bodies go to
 * ApiHelper.parseErrorResponse, and any exception becomes a plain network error.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// UPDATE PROFILE (Phone / Company)
fun ApiNetwork.updateProfileRequest(token: String, phone: String, companyName: String): Pair<Boolean, String> {
    return try {
        val url = URL(ApiHelper.BASE_URL + "/api/auth/update-profile")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        conn.doOutput = true

        val jsonParam = JSONObject()
        // Only add fields if they are not blank
        if (phone.isNotBlank()) jsonParam.put("phone", phone)
        if (companyName.isNotBlank()) jsonParam.put("companyName", companyName)

        OutputStreamWriter(conn.outputStream).use { it.write(jsonParam.toString()) }

        // Any 2xx code counts as success without reading the response body.
        if (conn.responseCode in 200..299) {
            return Pair(true, "Profile updated successfully")
        } else {
            // errorStream can be null, and then an empty string is passed to the parser.
            val response = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } } ?: ""
            return Pair(false, ApiHelper.parseErrorResponse(response))
        }
    } catch (e: Exception) {
        return Pair(false, "Network Error")
    }
}
