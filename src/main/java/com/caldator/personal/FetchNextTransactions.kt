package com.caldator.personal

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// =============================================
// 📡 fetchNextTransactions
// =============================================
suspend fun fetchNextTransactions(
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
    stats: MutableState<JSONObject?>
) = fetchTransactions(
    msgList, scope, currentPage, hasMoreData, isLoading, token, role, context,
    selectedProvider, selectedDevice, selectedAgent, selectedStatus, searchQuery, stats, reset = false
)
