/*
 * Renders a full-width logout button as a lazy-list item; tapping it only invokes the onLogout
 * callback passed to the constructor, so the class holds no state of its own.
 */
package com.caldator.personal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Item is an extension on LazyItemScope, so it can only be called inside a lazy list item block,
 * where it emits a spacer followed by the button.
 */
class LogoutItem(private val onLogout: () -> Unit) {
    @Composable
    fun LazyItemScope.Item() {
        // The 16dp spacer gives a gap above the button, separating it from the preceding item.
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF140D2B)),
            border = BorderStroke(1.dp, Color(0xFFFF5252).copy(alpha = 0.5f))
        ) {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, null, tint = AppOnDark, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Logout", color = AppOnDark, fontWeight = FontWeight.SemiBold)
        }
    }
}
