/*
 * Renders the body of one transaction card from values worked out beforehand plus the raw JSON
 * record. Provider, status text and colour, and the trxID flag arrive already derived through the
 * constructor. Fee, sender, receiver, device and time are read from msg with optXxx defaults, so a
 * missing key shows a fallback instead of throwing. The class holds only read-only fields fixed at
 * construction, so showing different data needs a new instance.
 */
package com.caldator.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// =============================================
// 📐 ROW CONTENT
// =============================================
internal class TransactionRowContent(
    private val hasTrxID: Boolean,
    private val trxID: String,
    private val amount: String,
    private val msg: JSONObject,
    private val statusStr: String,
    private val provider: String,
    private val statusText: String,
    private val statusColor: Color
) {
    /**
     * This is a member extension on ColumnScope, so it can only be called where both a ColumnScope
     * receiver and this instance are in scope, such as inside a Column content block wrapped in
     * with(instance).
     */
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the provider name to the left edge and the status badge to the
            // right edge of the full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = provider.uppercase(),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = statusText,
                    color = statusColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // hasTrxID alone picks the branch, so the trxID text is never shown when the flag is
            // false, even if it holds a value.
            Text(
                text = if (hasTrxID) "TrxID: $trxID" else "No TrxID",
                color = Color(0xFFFF2A7A),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Amount: ৳$amount",
                color = Color(0xFF00E676),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // A missing or non-numeric gatewayFee reads as 0.0, which hides the fee line. For
            // example, a success record with gatewayFee 12.5 shows "Fee Deducted: ৳12.5".
            val gatewayFee = msg.optDouble("gatewayFee", 0.0)
            if (statusStr == "success" && gatewayFee > 0.0) {
                Text(
                    text = "Fee Deducted: ৳$gatewayFee",
                    color = Color(0xFFFFA726),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Sender: ${msg.optString("from", "N/A")}",
                color = Color(0xFFB0A4D4),
                fontSize = 12.sp
            )
            // Falls back to "Unknown" both when the receiver object is absent and when it has no
            // name.
            val rName = msg.optJSONObject("receiver")?.optString("name", "Unknown") ?: "Unknown"
            Text(
                text = "Receiver: $rName",
                color = Color(0xFFB0A4D4),
                fontSize = 12.sp
            )
            Text(
                text = "Device: ${msg.optString("deviceName", "Unknown")}",
                color = Color(0xFF7E6B9E),
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // createdAt is printed exactly as stored, and a missing value leaves the line reading
            // just "Time: ".
            Text(
                text = "Time: ${msg.optString("createdAt", "")}",
                color = Color(0xFF7E6B9E),
                fontSize = 10.sp
            )
        }
    }
}
