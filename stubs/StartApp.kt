// Stand-in for the phone, which can't be had here: starts the stand-in API server, launches
// MainActivity under Robolectric and prints what the first screen shows (its semantics tree).
// The README's start command runs it.
package com.caldator.personal.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.caldator.personal.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StandInApiServer.start()
        composeRule.waitForIdle()
        println(composeRule.onRoot().printToString())
    }
}
