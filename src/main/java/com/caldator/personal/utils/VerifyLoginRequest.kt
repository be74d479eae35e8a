/*
 * Posts email, password and OTP to the login verification endpoint and packs the returned token
 * and user name into one string. The caller gets a Pair whose second value is either "token|name"
 * or an error message.
 */
package com.caldator.personal.utils

fun ApiNetwork.verifyLoginRequest(email: String, pass: String, otp: String): Pair<Boolean, String> {
    try {
        val url = java.net.URL(ApiHelper.BASE_URL + "/api/auth/verify-login")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        conn.doOutput = true

        val jsonParam = org.json.JSONObject().apply {
            put("email", email)
            put("password", pass)
            put("otp", otp)
        }

        java.io.OutputStreamWriter(conn.outputStream).use { it.write(jsonParam.toString()) }

        // Only 200 and 201 read the body, and any other code, including other 2xx codes, takes the
        // error branch.
        return when (conn.responseCode) {
            200, 201 -> {
                val response = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream)).use { it.readText() }
                val jsonResponse = org.json.JSONObject(response)

                // A 200 or 201 reply can still report failure through its "success" flag, and its
                // message is then returned.
                if (jsonResponse.optBoolean("success", false)) {
                    val token = jsonResponse.optString("token")
                    val user = jsonResponse.optJSONObject("user")
                    val name = user?.optString("name", "User") ?: "User"
                    // For example, token "abc" and name "Ana" give "abc|Ana". A missing user or
                    // name gives "User", and a missing token gives an empty first part.
                    Pair(true, "$token|$name")
                } else {
                    Pair(false, jsonResponse.optString("message", "OTP Verification failed"))
                }
            }
            else -> {
                val errorResponse = conn.errorStream?.let { java.io.BufferedReader(java.io.InputStreamReader(it)).use { reader -> reader.readText() } } ?: ""
                Pair(false, ApiHelper.parseErrorResponse(errorResponse))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // The exception message is added to the error text here.
        return Pair(false, "Network Error: ${e.message}")
    }
}
