/*
 * Sends an email and password as JSON to the login endpoint and turns the reply into a success
 * flag and a message string. A 200 or 201 reply with success true has its role mapped to Admin or
 * Agent and compared with the role the caller asked for, so valid credentials still fail on a
 * mismatch. On success the string is either the marker REQUIRES_OTP or the token and user name
 * joined by a pipe, which the caller splits.
 */
package com.caldator.personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// লগইন করার জন্য আলাদা ফাইল
internal suspend fun ApiNetwork.loginRequest(email: String, pass: String, expectedRole: String): Pair<Boolean, String> {
    try {
        val conn = URL(ApiHelper.BASE_URL + "/api/auth/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        conn.doOutput = true

        val jsonParam = JSONObject().apply { put("email", email); put("password", pass) }
        OutputStreamWriter(conn.outputStream).use { it.write(jsonParam.toString()) }

        val responseCode = conn.responseCode
        // Only 200 and 201 count as success here, narrower than the 200..299 range the other
        // request helpers use; for any other code the error stream may be null, so the body falls
        // back to an empty string.
        val response = if (responseCode in 200..201) {
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } else {
            conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
        }

        if (responseCode in 200..201) {
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success", false)) {
                // The role is read from the nested user object when a user key exists, otherwise
                // from the top level; a user key that does not hold an object yields an empty
                // role.
                val role = if (jsonResponse.has("user")) jsonResponse.optJSONObject("user")?.optString("role", "") ?: "" else jsonResponse.optString("role", "")
                // Any other role, including an empty one, maps to Agent; for example, role
                // "manager" with expectedRole "Admin" is refused.
                val actualRole = if (role == "company_owner" || role == "super_admin") "Admin" else "Agent"
                
                if (actualRole != expectedRole) return Pair(false, "অনুমতি নেই! আপনি $expectedRole হিসেবে লগইন করতে পারবেন না।")

                if (jsonResponse.optBoolean("requiresOtp", false)) {
                    return Pair(true, "REQUIRES_OTP")
                } else {
                    val token = jsonResponse.optString("token")
                    val user = jsonResponse.optJSONObject("user")
                    val name = user?.optString("name", "User") ?: "User"
                    // A missing token becomes an empty string and still returns true. Because the
                    // name comes last, splitting on the first pipe keeps a name that contains a
                    // pipe intact.
                    return Pair(true, "$token|$name")
                }
            } else {
                return Pair(false, jsonResponse.optString("message", "Login failed"))
            }
        } else {
            return Pair(false, ApiHelper.parseErrorResponse(response))
        }
    } catch (e: Exception) { e.printStackTrace(); return Pair(false, "Network Error: ${e.message}") }
}
