/*
 * Renders the filter area of a transaction list: a search field and dropdowns for provider,
 * status, agent and device, laid out in a padded column. Every piece of state is handed in as
 * Compose state objects, so this class only reads and writes values owned by its caller. Each
 * filter change, and clearing the search, first writes the new value into its state and then calls
 * fetchTransactions with reset = true. Every such call passes the full set of states, so the
 * request can see all current filters together. Agent and device choices are built from JSON
 * arrays held in state, so those dropdowns fill in once the arrays are set.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groups the screen's hoisted state with the token and role. Each MutableState is shared with the
 * caller, so writes made here are visible to it. The agents and devices arrays may be null, and
 * then their dropdowns offer only the "all" entry.
 */
internal class CalculationScreenColumnContent(
    private val searchQuery: MutableState<String>,
    private val msgList: SnapshotStateList<JSONObject>,
    private val scope: CoroutineScope,
    private val currentPage: MutableIntState,
    private val hasMoreData: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val token: String,
    private val role: String,
    private val context: Context,
    private val selectedProvider: MutableState<String>,
    private val selectedDevice: MutableState<String>,
    private val selectedAgent: MutableState<String>,
    private val selectedStatus: MutableState<String>,
    private val stats: MutableState<JSONObject?>,
    private val agents: MutableState<JSONArray?>,
    private val devices: MutableState<JSONArray?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Typing only updates searchQuery, and no fetch is started here on each keystroke.
            // Only the clear button below triggers a fetch from this field.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search (Number, TrxID, Amount...)", color = TextSecondary) },
                trailingIcon = {
                    if (searchQuery.value.isNotEmpty()) {
                        // The query is emptied before the fetch, so the state handed to
                        // fetchTransactions already holds the cleared text.
                        IconButton(onClick = {
                            searchQuery.value = ""
                            fetchTransactions(msgList = msgList, scope = scope, currentPage = currentPage, hasMoreData = hasMoreData, isLoading = isLoading, token = token, role = role, context = context, selectedProvider = selectedProvider, selectedDevice = selectedDevice, selectedAgent = selectedAgent, selectedStatus = selectedStatus, searchQuery = searchQuery, stats = stats, reset = true)
                        }) {
                            Icon(Icons.Default.Clear, "Clear", tint = TextSecondary)
                        }
                    }
                },
                colors = customTextFieldColors(),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Options are value-to-label pairs. The first element, such as bkash, is what gets
                // stored in selectedProvider, and the dropdown shows the second, such as bKash.
                FilterDropdown(
                    label = "Provider",
                    options = listOf("all" to "All Providers", "bkash" to "bKash", "nagad" to "Nagad", "rocket" to "Rocket", "upay" to "Upay"),
                    selectedValue = selectedProvider.value,
                    onValueChange = {
                        selectedProvider.value = it
                        fetchTransactions(msgList = msgList, scope = scope, currentPage = currentPage, hasMoreData = hasMoreData, isLoading = isLoading, token = token, role = role, context = context, selectedProvider = selectedProvider, selectedDevice = selectedDevice, selectedAgent = selectedAgent, selectedStatus = selectedStatus, searchQuery = searchQuery, stats = stats, reset = true)
                    },
                    modifier = Modifier.weight(1f)
                )

                // Follows the same write-then-refetch pattern as the provider filter, storing one
                // of all, success, pending or rejected in selectedStatus.
                FilterDropdown(
                    label = "Status",
                    options = listOf("all" to "All Status", "success" to "Success", "pending" to "Pending", "rejected" to "Rejected"),
                    selectedValue = selectedStatus.value,
                    onValueChange = {
                        selectedStatus.value = it
                        fetchTransactions(msgList = msgList, scope = scope, currentPage = currentPage, hasMoreData = hasMoreData, isLoading = isLoading, token = token, role = role, context = context, selectedProvider = selectedProvider, selectedDevice = selectedDevice, selectedAgent = selectedAgent, selectedStatus = selectedStatus, searchQuery = searchQuery, stats = stats, reset = true)
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The agent filter is not offered to the "Agent" role
                if (role != "Agent") {
                    // Rebuilt on each recomposition from agents.value. For example, an array
                    // holding {"id":"7","name":"Ann"} and a bare number yields "All Agents" plus
                    // the pair 7 to Ann. The number is skipped because optJSONObject returns null
                    // for it.
                    val agentOptions = mutableListOf("all" to "All Agents")
                    agents.value?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val a = arr.optJSONObject(i) ?: continue
                            agentOptions.add(a.optString("id") to a.optString("name"))
                        }
                    }
                    FilterDropdown(
                        label = "Agent",
                        options = agentOptions,
                        selectedValue = selectedAgent.value,
                        onValueChange = {
                            selectedAgent.value = it
                            fetchTransactions(msgList = msgList, scope = scope, currentPage = currentPage, hasMoreData = hasMoreData, isLoading = isLoading, token = token, role = role, context = context, selectedProvider = selectedProvider, selectedDevice = selectedDevice, selectedAgent = selectedAgent, selectedStatus = selectedStatus, searchQuery = searchQuery, stats = stats, reset = true)
                        },
                        modifier = Modifier.weight(1f)
                    )
                }

                // Built the same way as the agent options and shown for every role. A null devices
                // array leaves only the "All Devices" entry.
                val deviceOptions = mutableListOf("all" to "All Devices")
                devices.value?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val d = arr.optJSONObject(i) ?: continue
                        deviceOptions.add(d.optString("id") to d.optString("name"))
                    }
                }
                // Selecting a device writes its id into selectedDevice, then calls
                // fetchTransactions with reset = true like the other filters.
                FilterDropdown(
                    label = "Device",
                    options = deviceOptions,
                    selectedValue = selectedDevice.value,
                    onValueChange = {
                        selectedDevice.value = it
                        fetchTransactions(msgList = msgList, scope = scope, currentPage = currentPage, hasMoreData = hasMoreData, isLoading = isLoading, token = token, role = role, context = context, selectedProvider = selectedProvider, selectedDevice = selectedDevice, selectedAgent = selectedAgent, selectedStatus = selectedStatus, searchQuery = searchQuery, stats = stats, reset = true)
                    },
                    modifier = Modifier.weight(1f)
                )
            }

        }
    }
}
