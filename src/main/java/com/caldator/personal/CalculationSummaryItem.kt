/*
 * Shows four transaction metrics as two rows of two equally wide MetricCards, then adds bottom
 * spacing. Amounts get a taka sign and counts get a Bengali count suffix.
 */
package com.caldator.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CalculationSummaryItem(
    totalVol: Int,
    successCount: Int,
    successVol: Int,
    rejectedCount: Int,
) {
    // weight(1f) on both children splits the row width evenly once the 8dp gap is taken out.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Ints are inserted raw with no digit grouping, so a totalVol of 125000 shows as ৳125000.
        MetricCard("সর্বমোট ভলিউম", "৳$totalVol", Color(0xFF00E676), Modifier.weight(1f))
        MetricCard("সফল ট্রানজেকশন", "$successCount টি", Color(0xFF00B0FF), Modifier.weight(1f))
    }
    // The 8dp gap between rows matches the 8dp horizontal gap between cards.
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        MetricCard("সফল ভলিউম", "৳$successVol", Color(0xFF00E676), Modifier.weight(1f))
        MetricCard("রিজেক্টেড", "$rejectedCount টি", Color(0xFFFF5252), Modifier.weight(1f))
    }
    Spacer(Modifier.height(16.dp))
}
