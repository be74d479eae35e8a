/*
 * UI tests that drive LoginScreen through UiTestBase's login helper against StandInApiServer. A
 * good Admin login reaches the transactions list, and a wrong password or the Agent role shows the
 * server's message. An OTP account finishes with the code StandInApiServer last sent to its phone.
 */
package com.caldator.personal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldator.personal.stubs.StandInApiServer
import org.junit.Test

class LoginTest : UiTestBase() {
    @Test
    fun goodLoginReachesTransactions() {
        login()
        waitFor("TrxID:", substring = true)
    }

    @Test
    fun wrongPasswordOrRoleShowsTheMessage() {
        login(pass = "wrong")
        waitFor("Invalid email or password")
        login(role = "Agent")
        waitFor("অনুমতি নেই! আপনি Agent হিসেবে লগইন করতে পারবেন না।")
    }

    @Test
    fun otpLogin() {
        login("secure@caldator.test", "secure123")
        waitFor("Verify OTP")
        rule.onNodeWithText("OTP").performTextInput(StandInApiServer.lastOtp("01711000002")!!)
        rule.onNodeWithText("Verify OTP").performClick()
        waitFor("TrxID:", substring = true)
    }
}
