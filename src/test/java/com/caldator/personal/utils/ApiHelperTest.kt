/*
 * Calls ApiHelper's suspend functions directly under runBlocking against StandInApiServer,
 * checking both successful results and the messages failures are turned into. Each test starts
 * from a reset server and an owner token from a fresh login, so a deleted agent or a paid due
 * never carries over to another test. Most calls return a Pair whose first item is success. Delete
 * instead returns a message or body with the HTTP status.
 */
package com.caldator.personal.utils

import com.caldator.personal.stubs.StandInApiServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the Robolectric sandbox, so that it shares the stand-in server with the screen tests
@RunWith(RobolectricTestRunner::class)
class ApiHelperTest {
    private lateinit var token: String

    @Before
    fun login() = runBlocking {
        StandInApiServer.start()
        // Only the text before the first '|' in login's second value is used as the token.
        token = ApiHelper.login("owner@caldator.test", "owner123", "Admin").second.substringBefore('|')
    }

    private fun data(body: String) = JSONObject(body).getJSONObject("data")

    @Test
    fun publicSettings() = runBlocking {
        assertEquals("Caldator", ApiHelper.getPublicSettings()!!.getString("appName"))
    }

    @Test
    fun deviceRegisteredOnlyAfterActivation() = runBlocking {
        // DEV-2001 is not among the seeded codes, so it starts unregistered with a null name.
        assertEquals(Pair(false, null), ApiHelper.checkRegistration("DEV-2001"))
        assertEquals(Pair(true, "Device registered successfully"), ApiHelper.activateDevice("DEV-2001", "Moto G", "Front Desk", token))
        // After activation, the check returns the given custom name.
        assertEquals(Pair(true, "Front Desk"), ApiHelper.checkRegistration("DEV-2001"))
        // The server's 409 message comes back with an "HTTP 409:" prefix here, unlike post's
        // errors.
        assertEquals(Pair(false, "HTTP 409: Device already registered"), ApiHelper.activateDevice("DEV-2001", "Moto G", "", token))
    }

    @Test
    fun postGivesTheServersError() = runBlocking {
        val body = JSONObject().put("name", "X").put("email", "agent@caldator.test").put("phone", "01700000000").put("password", "secret1")
        // The email belongs to a seeded agent, so the server refuses it with its own message.
        assertEquals(Pair(false, "Email already in use"), ApiHelper.post("${ApiHelper.BASE_URL}/api/company/agents", body.toString(), token))
    }

    @Test
    fun deleteAnAgentOnce() = runBlocking {
        assertEquals(200, ApiHelper.delete("${ApiHelper.BASE_URL}/api/company/agents/a2", token).second)
        // The second delete finds no agent and gets the server's message with status 404.
        assertEquals(Pair("Agent not found", 404), ApiHelper.delete("${ApiHelper.BASE_URL}/api/company/agents/a2", token))
    }

    @Test
    fun dashboardStats() = runBlocking {
        val (ok, body) = ApiHelper.fetchDashboardStats(token)
        assertTrue(ok)
        // The server seeds 120 transactions.
        assertEquals(120, data(body).getInt("totalTransactions"))
    }

    @Test
    fun payDueOnce() = runBlocking {
        val (ok, body) = ApiHelper.payDue(token)
        assertTrue(ok)
        // Seeded successful rows carry unpaid fees, so the first payment is positive. After it the
        // due is zero and the server refuses.
        assertTrue(JSONObject(body).getDouble("paidAmount") > 0)
        assertEquals(Pair(false, "No due to pay"), ApiHelper.payDue(token))
    }

    @Test
    fun createdAgentIsListed() = runBlocking {
        assertTrue(ApiHelper.createAgent(token, "Nila Agent", "nila@caldator.test", "01700000009", "secret1").first)
        assertTrue(ApiHelper.fetchAgents(token).second.contains("nila@caldator.test"))
    }

    @Test
    fun devicesListed() = runBlocking {
        val (ok, body) = ApiHelper.fetchDevices(token)
        assertTrue(ok)
        // Three devices are seeded.
        assertEquals(3, JSONObject(body).getJSONArray("data").length())
    }

    @Test
    fun errorAnswers() = runBlocking {
        // A 401 with a JSON message, an agent's token on a company path, a non-JSON or empty body, no server
        assertEquals(Pair(false, "Unauthorized: invalid or missing token"), ApiHelper.fetchMyProfile("no-such-token"))
        // An agent token is valid, but company paths are for owners only.
        val agentToken = ApiHelper.login("agent@caldator.test", "agent123", "Agent").second.substringBefore('|')
        assertEquals(Pair(false, "Forbidden: company owners only"), ApiHelper.fetchAgents(agentToken))
        // A body that is not JSON is passed through after "Server Error: ", and an empty body
        // gives a fixed message.
        assertEquals("Server Error: <html>Bad gateway</html>", ApiHelper.parseErrorResponse("<html>Bad gateway</html>"))
        assertEquals("Unknown API error", ApiHelper.parseErrorResponse(""))
        // Nothing listens on port 1, so the call fails before any HTTP answer.
        val (ok, message) = ApiHelper.post("http://127.0.0.1:1/api/auth/login", "{}", token)
        assertFalse(ok)
        assertTrue(message, message.startsWith("Network Error"))
    }

    @Test
    fun loginAsksForOtpAfterTheRoleCheck() = runBlocking {
        // The seeded secure account needs an OTP, so login stops before a token is issued.
        assertEquals(Pair(true, "REQUIRES_OTP"), ApiHelper.login("secure@caldator.test", "secure123", "Admin"))
        assertFalse(ApiHelper.login("secure@caldator.test", "secure123", "Agent").first)
        // OTPs are six digits, so "1" can never match.
        assertEquals(Pair(false, "Invalid or expired OTP"), ApiHelper.verifyLogin("secure@caldator.test", "secure123", "1"))
    }
}
