/*
 * Compose pieces for the transactions screen: the card for one transaction, the spinners and empty
 * text shown around the list, a status chip, a filter label, a metric card and the outlined field
 * colours shared with other screens. messageRow reads its message from the shared msgList by
 * index. On the last row it passes all the paging and filter state on to fetchNextTransactions, so
 * the isLoading and hasMoreData flags decide whether another page is asked for. A tap on the card
 * only writes the message into selectedSms.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Secondary text on the app's dark surfaces
val TextSecondary = Color(0xFFB0A4D4)

/**
 * One transaction card. A tap selects the message, which opens the details view. The last row,
 * once shown, asks for the next page while more data may follow and no fetch is running.
 */
@Composable
fun messageRow(
    index: Int,
    msgList: SnapshotStateList<JSONObject>,
    isLoading: MutableState<Boolean>,
    hasMoreData: MutableState<Boolean>,
    scope: CoroutineScope,
    currentPage: MutableIntState,
    token: String,
    role: String,
    context: Context,
    selectedProvider: MutableState<String>,
    selectedDevice: MutableState<String>,
    selectedAgent: MutableState<String>,
    selectedStatus: MutableState<String>,
    searchQuery: MutableState<String>,
    stats: MutableState<JSONObject?>,
    selectedSms: MutableState<JSONObject?>
) {
    // Indexing throws when index is outside msgList, so the caller must pass an index taken from
    // the current list.
    val msg = msgList[index]
    if (index == msgList.lastIndex) {
        // Keyed on the list size, so each page end asks once; a failed page is asked again when
        // the row is shown anew.
        LaunchedEffect(msgList.size) {
            // Both flags are read when the effect starts, not when it is keyed, so a fetch still
            // running at that moment makes this size's request be skipped.
            if (hasMoreData.value && !isLoading.value) {
                fetchNextTransactions(
                    msgList, scope, currentPage, hasMoreData, isLoading, token, role, context,
                    selectedProvider, selectedDevice, selectedAgent, selectedStatus, searchQuery, stats
                )
            }
        }
    }
    // The pending fallback applies only when the key is missing; a JSON null yields the text
    // "null", which the when below colours red.
    val status = msg.optString("status", "pending")
    val trxID = msg.optString("trxID", "")
    // Only the exact lowercase success and pending get green and amber; every other value, a
    // differently cased one included, is red.
    val statusColor = when (status) {
        "success" -> Color(0xFF00E676)
        "pending" -> Color(0xFFFFD54F)
        else -> Color(0xFFFF5252)
    }
    Card(
        onClick = { selectedSms.value = msg },
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .border(1.dp, Color(0xFF33275E), RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF140D2B))
    ) {
        // hasTrxID rejects the empty text, the not-exist marker and the "null" text that optString
        // returns for a JSON null. statusText capitalises only the first letter, so pending
        // becomes Pending.
        with(
            TransactionRowContent(
                hasTrxID = trxID.isNotEmpty() && trxID != "not-exist" && trxID != "null",
                trxID = trxID,
                amount = msg.optString("amount", "0"),
                msg = msg,
                statusStr = status,
                provider = msg.optString("provider", "N/A"),
                statusText = status.replaceFirstChar { it.uppercase() },
                statusColor = statusColor
            )
        ) { invoke() }
    }
}

/**
 * Twice the padding of loadingMoreIndicator, which draws a smaller 24 dp spinner with a thinner
 * stroke.
 */
@Composable
fun loadingPlaceholder() = Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = Color(0xFFFF2A7A))
}

@Composable
fun emptyPlaceholder() = Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
    Text("No transactions found", color = TextSecondary, fontSize = 14.sp)
}

@Composable
fun loadingMoreIndicator() = Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFFF2A7A), strokeWidth = 2.dp)
}

@Composable
fun closeIcon() = Icon(Icons.Default.Close, "Close", tint = Color.White)

// The status and, below it, the reason the server gave for it, if any
@Composable
fun statusChip(text: String, color: Color, reason: String) {
    // Both lines are end-aligned within the column, so a reason wider than the status pushes the
    // status to the right edge of that width.
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), horizontalAlignment = Alignment.End) {
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (reason.isNotEmpty()) Text(reason, color = TextSecondary, fontSize = 10.sp)
    }
}

// A dropdown entry shows the display text of its key to display-text pair.
@Composable
fun filterOptionLabel(option: Pair<String, String>) = Text(option.second, color = Color.White, fontSize = 12.sp)

@Composable
fun MetricCard(title: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // The outline is the value colour at 40% alpha, so each card's border matches its value text
    // in a fainter shade. The caller's modifier comes first, so its size and padding apply outside
    // the border.
    Card(
        modifier = modifier.border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(12.dp)),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF140D2B))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Must be called from composition, since OutlinedTextFieldDefaults.colors is composable; disabled
 * and error states keep the default colours.
 */
@Composable
fun customTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Color(0xFFFF2A7A),
    unfocusedBorderColor = Color(0xFF33275E),
    focusedLabelColor = Color(0xFFFF2A7A),
    unfocusedLabelColor = TextSecondary,
    cursorColor = Color(0xFFFF2A7A)
)
