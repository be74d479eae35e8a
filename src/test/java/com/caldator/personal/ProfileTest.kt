/*
 * UI tests for ProfileScreen against StandInApiServer. Each one logs in as the owner account and
 * switches to the Profile tab. They check the shown fields, that a saved phone is stored on the
 * server, that a password change completes with the OTP delivered as an SMS broadcast, that a
 * wrong OTP keeps the old password, and that logout returns to the login screen. Outcomes on the
 * server are checked by calling ApiHelper directly under runBlocking.
 */
package com.caldator.personal

import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldator.personal.stubs.StandInApiServer
import com.caldator.personal.utils.ApiHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : UiTestBase() {
    private fun openProfile() {
        login()
        waitFor("TrxID:", substring = true)
        rule.onNodeWithText("Profile").performClick()
        waitFor("Email: owner@caldator.test")
    }

    private fun sendOtp() {
        rule.onNodeWithText("Change Password").performClick()
        rule.onNodeWithText("নতুন পাসওয়ার্ড").performTextInput("newpass1")
        rule.onNodeWithText("Send OTP").performClick()
        waitFor("Waiting for the OTP SMS...")
    }

    /**
     * Calls the API directly, not the UI, so the result reflects the password the server now
     * holds.
     */
    private fun loginOk(pass: String) = runBlocking { ApiHelper.login("owner@caldator.test", pass, "Admin").first }

    @Test
    fun showsTheProfile() {
        openProfile()
        for (text in listOf("Rahim Owner", "Phone: 01711000001", "Role: company_owner", "Company: Caldator Traders")) {
            assertEquals(text, 1, count(text))
        }
    }

    @Test
    fun savedPhoneReachesTheServer() {
        openProfile()
        rule.onNodeWithText("Edit Profile").performClick()
        rule.onNodeWithText("ফোন নম্বর").performTextReplacement("01799999999")
        rule.onNodeWithText("সেভ করুন").performClick()
        waitFor("Phone: 01799999999")
        waitForToast("Profile updated successfully")
        // A fresh token and a direct fetch read the phone from the server, not from the screen's
        // state.
        val token = runBlocking { ApiHelper.login("owner@caldator.test", "owner123", "Admin").second.substringBefore('|') }
        assertTrue(runBlocking { ApiHelper.fetchMyProfile(token).second }.contains("01799999999"))
    }

    @Test
    fun passwordChangeWithTheOtpFromTheSms() {
        openProfile()
        sendOtp()
        val otp = StandInApiServer.lastOtp("01711000001")!!
        // The leading zero byte is an SMSC address length of zero, placed ahead of the encoded
        // message as in a received PDU.
        val pdu = SmsMessage.getSubmitPdu(null, "01711000001", "Your OTP is $otp", false).encodedMessage
        rule.activity.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(byteArrayOf(0) + pdu)).putExtra("format", "3gpp")
        )
        // Passes once the receiver has written the code into the OTP field.
        waitFor(otp)
        rule.onNodeWithText("Update Password").performClick()
        waitForToast("Password changed successfully")
        assertTrue(loginOk("newpass1"))
        // After the change the old password must be refused.
        assertTrue(!loginOk("owner123"))
    }

    @Test
    fun wrongOtpGetsTheServersMessage() {
        openProfile()
        sendOtp()
        // Five digits; the message comes from the server's answer, not from a local check.
        rule.onNodeWithText("OTP").performTextInput("12345")
        rule.onNodeWithText("Update Password").performClick()
        waitForToast("Invalid or expired OTP")
        assertTrue(loginOk("owner123"))
    }

    @Test
    fun logoutReturnsToLogin() {
        openProfile()
        // Logout is in the last list item, so it is scrolled into view before the click.
        rule.onNodeWithText("Logout").performScrollTo().performClick()
        waitFor("Caldator")
        // After logout the tab row is gone, so no node has the exact text Profile.
        assertEquals(0, count("Profile"))
    }
}
