/*
 * Shared base for the screen tests: runs MainActivity under Robolectric with the AnyThreadToast
 * shadow, resets StandInApiServer before each test, and offers helpers that count, wait for and
 * type into nodes found by their text.
 */
package com.caldator.personal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.caldator.personal.stubs.StandInApiServer
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// MainActivity under Robolectric against a fresh stand-in server
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
abstract class UiTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun startServer() = StandInApiServer.start()

    /**
     * When substring is false the text must match exactly.
     */
    fun count(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /**
     * Polls for up to 10 seconds and throws on timeout, which fails the test.
     */
    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { count(text, substring) > 0 }

    fun waitForToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Text is replaced rather than appended, so leftover field contents do no harm. The role is
     * picked by its label before Login is pressed.
     */
    fun login(email: String = "owner@caldator.test", pass: String = "owner123", role: String = "Admin") {
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement(pass)
        rule.onNodeWithText(role).performClick()
        rule.onNodeWithText("Login").performClick()
    }
}
