/*
 * Renders a white refresh icon. Tapping it calls fetchTransactions with every list, paging, filter
 * and stats state holder it receives, plus the session token, role and context, so the refetch
 * reads and writes the same screen state the caller owns.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CalculationRefreshButton(
    msgList: SnapshotStateList<org.json.JSONObject>,
    scope: CoroutineScope,
    currentPageState: MutableIntState,
    hasMoreDataState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    token: String,
    role: String,
    context: Context,
    selectedProviderState: MutableState<String>,
    selectedDeviceState: MutableState<String>,
    selectedAgentState: MutableState<String>,
    selectedStatusState: MutableState<String>,
    searchQueryState: MutableState<String>,
    statsState: MutableState<org.json.JSONObject?>,
) {
    // Arguments go by position in fetchTransactions' order, with searchQueryState after the four
    // filters and a literal true last; swapping two state holders here would feed one filter's
    // value into another.
    IconButton(onClick = {
            fetchTransactions(msgList, scope, currentPageState, hasMoreDataState, isLoadingState, token, role, context, selectedProviderState, selectedDeviceState, selectedAgentState, selectedStatusState, searchQueryState, statsState, true)
        }) { Icon(Icons.Default.Refresh, null, tint = Color.White) }
}
