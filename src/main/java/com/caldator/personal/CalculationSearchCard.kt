/*
 * Draws a full-width card with a rounded purple border and a dark fill, hosts the screen's search
 * and filter content inside it, and leaves a 16dp gap below.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/**
 * Only wraps CalculationScreenColumnContent in a bordered card. Every state holder is forwarded
 * unchanged, so the content shares the screen's filters, paging and stats.
 */
@Composable
internal fun CalculationSearchCard(
    searchQueryState: MutableState<String>,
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
    statsState: MutableState<org.json.JSONObject?>,
    agentsState: MutableState<JSONArray?>,
    devicesState: MutableState<JSONArray?>,
) {
    // The border and container colours are fixed values rather than theme colours, so a theme
    // change does not restyle this card.
    Card(
        Modifier.fillMaxWidth().border(1.dp, Color(0xFF33275E), RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF140D2B))
    ) {
        // A new CalculationScreenColumnContent is built on each recomposition, and its Content()
        // is called with that object as receiver. Its constructor takes searchQueryState first and
        // agentsState and devicesState last, an order that differs from fetchTransactions, so each
        // argument must be matched to its parameter by position.
        with(CalculationScreenColumnContent(searchQueryState, msgList, scope, currentPageState, hasMoreDataState, isLoadingState, token, role, context, selectedProviderState, selectedDeviceState, selectedAgentState, selectedStatusState, statsState, agentsState, devicesState)) { Content() }
    }
    // The spacer sits outside the card, so the 16dp gap separates the card from what follows in
    // the parent instead of padding the card's contents.
    Spacer(Modifier.height(16.dp))
}
