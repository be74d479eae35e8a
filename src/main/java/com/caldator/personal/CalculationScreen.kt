/*
 * Shows a paged, filterable list of transactions fetched through ApiHelper, with a summary of
 * totals and a full-screen detail view for one chosen transaction. CalculationScreen keeps all
 * list, paging, filter and selection state in remembered Compose state and passes the same state
 * objects to its child composables and to fetchTransactions, so a reload started from any of them
 * writes into the one shared list. On first composition it loads the filter options and then the
 * first page. fetchTransactions appends each page it receives, advances the page counter only
 * after a page of at least 50 items, and replaces the stats from every successful response.
 * FilterDropdown is a reusable menu that shows a display text for the selected key and reports
 * newly chosen keys to its caller.
 */
package com.caldator.personal

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldator.personal.utils.ApiHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * token and role are passed unchanged into every request made from this screen. The screen has two
 * layers: the scrolling list, and, while selectedSms is set, a full-size detail column drawn over
 * it.
 */
@Composable
fun CalculationScreen(token: String, role: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Rows from every page fetched so far, in arrival order; a reset clears it before page 1 is
    // requested again.
    val msgList = remember { mutableStateListOf<JSONObject>() }
    // Number of the next page to request, starting at 1; fetchTransactions increments it only
    // after a page of 50 or more items arrives.
    val currentPage = remember { mutableIntStateOf(1) }
    // Becomes false once a short or empty page arrives; after that, fetchTransactions returns at
    // once unless it is called with reset.
    val hasMoreData = remember { mutableStateOf(true) }
    // Stays null until a successful response; the summary item is only added to the list while it
    // is non-null.
    val stats = remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so that, before the first response, the loading placeholder is shown rather than
    // the empty one.
    val isLoading = remember { mutableStateOf(true) }

    // Filter Options from API
    val agents = remember { mutableStateOf<JSONArray?>(null) }
    // agents and devices hold the raw arrays from the filter response and stay null if that
    // request fails or has no data object.
    val devices = remember { mutableStateOf<JSONArray?>(null) }
    // Each filter starts as "all" and is only read when a request is built, so changing one has no
    // effect until the next fetchTransactions call.
    val selectedProvider = remember { mutableStateOf("all") }
    val selectedDevice = remember { mutableStateOf("all") }
    val selectedAgent = remember { mutableStateOf("all") }
    val selectedStatus = remember { mutableStateOf("all") }
    val searchQuery = remember { mutableStateOf("") }

    val showProviderMenu = remember { mutableStateOf(false) }
    val showDeviceMenu = remember { mutableStateOf(false) }
    val showAgentMenu = remember { mutableStateOf(false) }
    val showStatusMenu = remember { mutableStateOf(false) }

    // The transaction whose details are open; a non-null value covers the list with the detail
    // column, and the close button sets it back to null.
    val selectedSms = remember { mutableStateOf<JSONObject?>(null) }

    // Runs once when the screen enters composition. The filter request is awaited before the first
    // page load starts, so a slow filter call delays the list, while a failed one only leaves
    // agents and devices null and transactions still load.
    LaunchedEffect(Unit) {
        val (ok, res) = ApiHelper.fetchTransactionsFilters(token, role)
        if (ok) {
            val data = JSONObject(res).optJSONObject("data")
            if (data != null) {
                agents.value = data.optJSONArray("agents")
                devices.value = data.optJSONArray("devices")
            }
        }
        // reset = true starts from an empty list at page 1 with paging re-enabled.
        fetchTransactions(
            msgList, scope, currentPage, hasMoreData, isLoading, token, role, context,
            selectedProvider, selectedDevice, selectedAgent, selectedStatus, searchQuery, stats,
            reset = true
        )
    }

    // The screen's title, with the refresh button that reloads from page 1.
    @Composable
    fun headerItem() = Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Transactions", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The test tag lets UI tests find the refresh control by name.
        Box(modifier = Modifier.testTag("refresh")) {
            CalculationRefreshButton(
                msgList, scope, currentPage, hasMoreData, isLoading, token, role, context,
                selectedProvider, selectedDevice, selectedAgent, selectedStatus, searchQuery, stats
            )
        }
    }

    // The detail column is composed after the LazyColumn in the same Box, so it draws on top of
    // the list while a transaction is selected.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            state = listState,
            contentPadding = PaddingValues(bottom = 80.dp)
        ) {
            item {
                headerItem()
            }

            item {
                CalculationScreenItemContent(
                    msgList, scope, currentPage, hasMoreData, isLoading,
                    token, role, context,
                    selectedProvider, selectedDevice, selectedAgent, selectedStatus,
                    searchQuery, stats
                )
            }

            // Read with optInt, so any key missing from stats shows as 0.
            stats.value?.let { st ->
                val totalVol = st.optInt("totalAmount", 0)
                val successCount = st.optInt("successCount", 0)
                val successVol = st.optInt("successAmount", 0)
                val rejectedCount = st.optInt("rejectedCount", 0)
                item {
                    CalculationSummaryItem(totalVol, successCount, successVol, rejectedCount)
                }
            }

            item {
                CalculationSearchCard(
                    searchQueryState = searchQuery,
                    msgList = msgList,
                    scope = scope,
                    currentPageState = currentPage,
                    hasMoreDataState = hasMoreData,
                    isLoadingState = isLoading,
                    token = token,
                    role = role,
                    context = context,
                    selectedProviderState = selectedProvider,
                    selectedDeviceState = selectedDevice,
                    selectedAgentState = selectedAgent,
                    selectedStatusState = selectedStatus,
                    statsState = stats,
                    agentsState = agents,
                    devicesState = devices
                )
            }

            // With no rows loaded, isLoading chooses between the loading and empty placeholders;
            // once rows exist, a loading row is added after them while another page is being
            // fetched.
            if (msgList.isEmpty()) {
                if (isLoading.value) item {
                    loadingPlaceholder()
                }
                else item {
                    emptyPlaceholder()
                }
            } else {
                // Every row receives the shared paging, filter and selection state, including
                // selectedSms.
                items(msgList.size) { index ->
                    messageRow(
                        index = index,
                        msgList = msgList,
                        isLoading = isLoading,
                        hasMoreData = hasMoreData,
                        scope = scope,
                        currentPage = currentPage,
                        token = token,
                        role = role,
                        context = context,
                        selectedProvider = selectedProvider,
                        selectedDevice = selectedDevice,
                        selectedAgent = selectedAgent,
                        selectedStatus = selectedStatus,
                        searchQuery = searchQuery,
                        stats = stats,
                        selectedSms = selectedSms
                    )
                }

                if (isLoading.value) item {
                    loadingMoreIndicator()
                }
            }
        }

        selectedSms.value?.let { msg ->
            val status = msg.optString("status", "pending")
            // Colour by status: success is green, pending is yellow, and any other value, for
            // example "rejected", is red. A missing status defaults to "pending".
            val statusColor = when (status) {
                "success" -> Color(0xFF00E676)
                "pending" -> Color(0xFFFFD54F)
                else -> Color(0xFFFF5252)
            }
            // Capitalises only the first letter, so "success" is shown as "Success".
            val statusText = status.replaceFirstChar { it.uppercase() }
            val statusReason = msg.optString("statusReason", "")

            val trxID = msg.optString("trxID", "")
            val provider = msg.optString("provider", "N/A")
            val amount = msg.optString("amount", "0")
            val body = msg.optString("fullMessage", "No message body")
            val sender = msg.optString("from", "N/A")
            // Gives "Unknown" both when the receiver object is absent and when it has no name.
            val receiverName = msg.optJSONObject("receiver")?.optString("name", "Unknown") ?: "Unknown"
            val deviceName = msg.optString("deviceName", "Unknown")
            val time = msg.optString("createdAt", "")

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF0D091B))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { selectedSms.value = null }) {
                        closeIcon()
                    }
                    Text(
                        "Transaction Details",
                        modifier = Modifier.padding(start = 8.dp),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .background(Color(0xFF0D091B))
                        .verticalScroll(rememberScrollState())
                ) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, statusColor.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF140D2B))
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    provider.uppercase(),
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = statusColor.copy(alpha = 0.2f)
                                ) {
                                    statusChip(statusText, statusColor, statusReason)
                                }
                            }

                            Spacer(Modifier.height(16.dp))

                            // An empty value, "not-exist" and the literal text "null" are all
                            // shown as "No TrxID".
                            val displayTrx = if (trxID.isEmpty() || trxID == "not-exist" || trxID == "null") {
                                "No TrxID"
                            } else {
                                trxID
                            }

                            Text("TrxID: $displayTrx", color = Color(0xFFFF2A7A), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            // The amount is shown exactly as the text received, without any number
                            // formatting.
                            Text("Amount: ৳$amount", color = Color(0xFF00E676), fontSize = 24.sp, fontWeight = FontWeight.Bold)

                            // The fee line appears only for successful transactions with a
                            // positive fee; for example, gatewayFee 2.5 shows "Fee Deducted:
                            // ৳2.5", while a missing fee reads as 0.0 and hides the line.
                            val gatewayFeeDetail = msg.optDouble("gatewayFee", 0.0)
                            if (status == "success" && gatewayFeeDetail > 0) {
                                Text("Fee Deducted: ৳$gatewayFeeDetail", color = Color(0xFFFFA726), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }

                            Spacer(Modifier.height(16.dp))
                            Divider(color = Color(0xFF33275E))
                            Spacer(Modifier.height(16.dp))

                            Text("Sender Mobile:", color = Color(0xFF7E6B9E), fontSize = 12.sp)
                            Text(sender, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)

                            Spacer(Modifier.height(12.dp))
                            Text("Received By (Agent):", color = Color(0xFF7E6B9E), fontSize = 12.sp)
                            Text(receiverName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)

                            Spacer(Modifier.height(12.dp))
                            Text("Processed By Device:", color = Color(0xFF7E6B9E), fontSize = 12.sp)
                            Text(deviceName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)

                            Spacer(Modifier.height(12.dp))
                            Text("Time:", color = Color(0xFF7E6B9E), fontSize = 12.sp)
                            Text(time, color = Color.White, fontSize = 14.sp)
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    Text("Original SMS Content", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, Color(0xFF33275E), RoundedCornerShape(12.dp)),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1438))
                    ) {
                        Text(
                            body,
                            modifier = Modifier.padding(16.dp),
                            color = Color(0xFFD1C4E9),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Requests the next page for the current filters and appends it to msgList. The request runs in
 * scope, so this returns before any data arrives; isLoading is set true before the launch and
 * false as soon as a response comes back, whether or not it succeeded.
 */
internal fun fetchTransactions(
    msgList: SnapshotStateList<JSONObject>,
    scope: CoroutineScope,
    currentPage: MutableIntState,
    hasMoreData: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    token: String,
    role: String,
    context: Context,
    selectedProvider: MutableState<String>,
    selectedDevice: MutableState<String>,
    selectedAgent: MutableState<String>,
    selectedStatus: MutableState<String>,
    searchQuery: MutableState<String>,
    stats: MutableState<JSONObject?>,
    reset: Boolean = false
) {
    // The page counter and hasMoreData are restored before the check below, so a reset after the
    // last page is not blocked by the old false flag.
    if (reset) {
        currentPage.intValue = 1
        msgList.clear()
        hasMoreData.value = true
    }

    // Without a reset, nothing is requested once paging has ended, and isLoading is left
    // unchanged.
    if (!hasMoreData.value) return

    isLoading.value = true
    scope.launch {
        // Filter and search values are read when the coroutine runs, so the request uses their
        // values at that moment.
        val (ok, res) = ApiHelper.fetchTransactions(
            token, role, selectedProvider.value, selectedDevice.value, selectedAgent.value,
            selectedStatus.value, searchQuery.value, currentPage.intValue
        )
        // Cleared before parsing, so the loading indicators disappear on failure as well.
        isLoading.value = false
        if (ok) {
            val root = JSONObject(res)
            val newMessages = root.optJSONArray("data")

            // An absent or empty data array also ends paging.
            if (newMessages != null && newMessages.length() > 0) {
                for (i in 0 until newMessages.length()) {
                    val msg = newMessages.optJSONObject(i)
                    // Entries that are not JSON objects are skipped without affecting the
                    // page-size check below.
                    if (msg != null) msgList.add(msg)
                }
                // A full page means more data may follow
                if (newMessages.length() < 50) {
                    hasMoreData.value = false
                } else {
                    currentPage.intValue++
                }
            } else {
                hasMoreData.value = false
            }
            // Replaced with each successful page's stats; if the response has none, stats becomes
            // null and the summary item is removed.
            stats.value = root.optJSONObject("stats")
        } else {
            // On failure the list, page number and hasMoreData are left unchanged, so the next
            // call requests the same page again.
            Toast.makeText(context, "Failed to fetch data", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * A button that shows the current choice and opens a menu of options. Only the menu's open state
 * is kept here; the selection stays with the caller, which passes it in as selectedValue and
 * receives new keys through onValueChange.
 */
@Composable
fun FilterDropdown(
    label: String,
    options: List<Pair<String, String>>,
    selectedValue: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val expanded = remember { mutableStateOf(false) }
    // Finds the display text for the selected key, falling back to label when no key matches; with
    // options ("all", "All") and selectedValue "all", the button shows "All".
    val displayValue = options.find { it.first == selectedValue }?.second ?: label

    Box(modifier = modifier) {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFF1B1438), contentColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFF33275E))
        ) {
            // Kept to one line so long option texts do not change the button's height.
            Text(
                displayValue,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        // Tapping outside the menu closes it without changing the selection.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.background(Color(0xFF140D2B))
        ) {
            // Each item is a key to display-text pair. The key goes to onValueChange and the text is
            // only shown.
            options.forEach { item ->
                DropdownMenuItem(
                    text = {
                        filterOptionLabel(item)
                    },
                    onClick = {
                        onValueChange(item.first)
                        expanded.value = false
                    }
                )
            }
        }
    }
}
