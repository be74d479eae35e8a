/*
 * Renders a filter action row inside a lazy list item: two equal-width buttons followed by a 16 dp
 * gap. The first button passes every filter and paging state holder to fetchTransactions with
 * reset set to true, so the reload uses the filter values current at click time. The second button
 * reads the same five filter states, turns them into a query string for an export endpoint and
 * opens that URL in another app through a view intent. All state is owned by the caller.
 */
package com.caldator.personal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldator.personal.utils.ApiHelper
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Must be called from a LazyItemScope, such as an item block of a LazyColumn, and role decides
 * which export endpoint is used.
 */
@Composable
fun LazyItemScope.CalculationScreenItemContent(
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
) {
    // Top alignment keeps the tops of both buttons level if their heights differ.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Modifier.weight here is the RowScope version, so each button gets half of the width left
        // after the 8 dp spacing.
        Button(
            onClick = {
                fetchTransactions(
                    msgList,
                    scope,
                    currentPage,
                    hasMoreData,
                    isLoading,
                    token,
                    role,
                    context,
                    selectedProvider,
                    selectedDevice,
                    selectedAgent,
                    selectedStatus,
                    searchQuery,
                    stats,
                    reset = true
                )
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF2A7A)
            )
        ) {
            Text("Apply Filters")
        }
        // The literal "all" means no filter for the four dropdown values, and an empty search is
        // left out. Each kept value is form-encoded, so a search of "a b" becomes search=a+b. With
        // status "done" and everything else unfiltered, the URL ends in
        // export?status=done&token=.... Role "Agent" selects the agent endpoint, and any other
        // role uses the company one.
        Button(
            onClick = {
                val params = mutableListOf<String>()
                if (selectedProvider.value != "all") params.add("provider=${URLEncoder.encode(selectedProvider.value, "UTF-8")}")
                if (selectedDevice.value != "all") params.add("deviceId=${URLEncoder.encode(selectedDevice.value, "UTF-8")}")
                if (selectedAgent.value != "all") params.add("agentId=${URLEncoder.encode(selectedAgent.value, "UTF-8")}")
                if (selectedStatus.value != "all") params.add("status=${URLEncoder.encode(selectedStatus.value, "UTF-8")}")
                if (searchQuery.value.isNotEmpty()) params.add("search=${URLEncoder.encode(searchQuery.value, "UTF-8")}")
                val baseUrl = ApiHelper.BASE_URL
                val endpoint = if (role == "Agent") "/api/agent/transactions/export" else "/api/company/transactions/export"
                val url = "$baseUrl$endpoint?${params.joinToString("&")}&token=$token"
                // The export is opened externally so the spreadsheet gets downloaded there
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                Toast.makeText(context, "Downloading Excel...", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF00E676).copy(alpha = 0.2f)
            )
        ) {
            Text("Export Excel")
        }
    }
    // Adds 16 dp of vertical space below the button row within this same list item.
    Spacer(modifier = Modifier.height(16.dp))
}
