/*
 * Checks the transactions list of MainActivity end to end against StandInApiServer, which each
 * test resets to the same 120 seeded rows. Every test first logs in through UiTestBase.login and
 * waits for a "TrxID:" row, then acts only through visible text, tags and content descriptions.
 * Paging is checked by scrolling the lazy list to an index, since an index past the loaded rows
 * fails. Filters, search, refresh, details, export and a refused fetch are each judged by what the
 * screen, the started Intent or the last toast shows afterwards.
 */
package com.caldator.personal

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.caldator.personal.stubs.StandInApiServer
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TransactionsTest : UiTestBase() {
    /**
     * Only rows the lazy list has composed are counted, so this tells one row from several, not
     * how many are loaded.
     */
    private fun rows() = count("TrxID:", substring = true)

    /**
     * The defaults are the seeded owner account.
     */
    private fun loginAndWait(email: String = "owner@caldator.test", pass: String = "owner123", role: String = "Admin") {
        login(email, pass, role)
        waitFor("TrxID:", substring = true)
    }

    // The list holds the title, filter buttons, stats and search card before the rows.
    private fun scrollTo(index: Int) = runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(index) }.isSuccess

    /**
     * Opens the dropdown by its unchosen label, so it works only while no provider is selected
     * yet.
     */
    private fun chooseProvider(name: String) {
        rule.onNodeWithText("All Providers").performClick()
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun firstPageAndStatsOverAllRows() {
        loginAndWait()
        waitFor("৳64680")
        // Seeded statuses cycle success, success, pending, rejected, success, so 120 rows give 72
        // successes; seeing 72 while one page is loaded shows the stats cover all rows.
        for (value in listOf("72 টি", "৳37920", "24 টি")) assertEquals(value, 1, count(value))
        // Fifty rows after four leading items end at index 53.
        assertFalse(scrollTo(54))
    }

    @Test
    fun lastRowLoadsNextPagesUntilAShortOne() {
        loginAndWait()
        // With four leading items, indices 53, 103 and 123 are the last rows of pages of 50, 50
        // and 20 out of 120. Index 124 could only exist with a fourth page.
        assertTrue(scrollTo(53))
        rule.waitUntil(10_000) { scrollTo(103) }
        rule.waitUntil(10_000) { scrollTo(123) }
        rule.waitForIdle()
        assertFalse(scrollTo(124))
    }

    @Test
    fun providerFilterShowsOnlyItsRows() {
        loginAndWait()
        chooseProvider("Nagad")
        // Every fourth seeded row is nagad, 30 in all, ending at index 33. The check polls because
        // the filtered reload is asynchronous.
        rule.waitUntil(10_000) { count("NAGAD") > 0 && count("BKASH") == 0 && !scrollTo(34) }
    }

    @Test
    fun agentSeesNoAgentFilterAndOnlyItsRows() {
        loginAndWait("agent@caldator.test", "agent123", "Agent")
        assertEquals(0, count("All Agents"))
        assertEquals(1, count("All Devices"))
        // Jamal Agent is the seeded receiver of the other agent's rows.
        assertEquals(0, count("Receiver: Jamal Agent"))
    }

    @Test
    fun searchThenClear() {
        loginAndWait()
        rule.onNodeWithText("Search (Number, TrxID, Amount...)").performTextInput("TX005A3C17")
        // Typing alone does not filter; only Apply Filters does.
        assertTrue(rows() > 1)
        rule.onNodeWithText("Apply Filters").performClick()
        rule.waitUntil(10_000) { rows() == 1 }
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.waitUntil(10_000) { rows() > 1 }
    }

    @Test
    fun refreshReloadsWithTheCurrentQuery() {
        loginAndWait()
        rule.onNodeWithText("Search (Number, TrxID, Amount...)").performTextInput("TX005A3C17")
        // Refresh reloads with the typed text even though Apply was never pressed.
        rule.onNodeWithTag("refresh").performClick()
        rule.waitUntil(10_000) { rows() == 1 }
    }

    @Test
    fun tappedRowOpensDetailsAndCloses() {
        loginAndWait()
        // Rows are newest first, so the fourth is seed index 3, rejected in the status cycle, at
        // list index 7 after the four leading items.
        scrollTo(7) // the fourth row, rejected
        waitFor("TrxID: TX0168F05C")
        rule.onNodeWithText("TrxID: TX0168F05C").performClick()
        waitFor("Transaction Details")
        for (text in listOf("Amount mismatch", "Original SMS Content", "Sender Mobile:")) assertEquals(text, 1, count(text))
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(10_000) { count("Transaction Details") == 0 }
    }

    @Test
    fun exportOpensTheFilteredExportUrl() {
        loginAndWait()
        chooseProvider("Nagad")
        rule.onNodeWithText("Export Excel").performClick()
        // Pops the Intent the app started, so it must be read after the click.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val url = intent.dataString!!
        // The token travels in the query because the server reads it there on paths ending in
        // /export.
        assertTrue(url, url.startsWith("http://127.0.0.1:${StandInApiServer.port}/api/company/transactions/export?provider=nagad&token="))
        // Fetches the export directly and drops the CSV header line.
        val csv = URL(url).readText().trim().lines().drop(1)
        assertEquals(30, csv.size)
        assertTrue(csv.all { it.contains(",nagad,") })
        assertEquals("Downloading Excel...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedFetchToasts() {
        loginAndWait()
        // Restarting resets the token map, so the logged-in session gets a 401.
        StandInApiServer.start() // fresh data: the session's token is no longer known
        rule.onNodeWithText("Apply Filters").performClick()
        waitForToast("Failed to fetch data")
    }
}
