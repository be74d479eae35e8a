/*
 * Shows the password-change card inside a lazy list while showPasswordChange is true, animating it
 * in and out. All the state holders, the coroutine scope, token, context and phone are passed
 * straight through to PasswordChangeCardContent, which does the work; this class only wraps it in
 * a bordered card. Because the values are MutableState objects shared with the caller, changes
 * made inside the card are visible to the caller and can, through showPasswordChange, hide the
 * card itself.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class PasswordChangeItem(
    private val showPasswordChange: MutableState<Boolean>,
    private val newPassword: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
    private val otpSent: MutableState<Boolean>,
    private val otpInput: MutableState<String>,
    private val isAutoFilling: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val otpLoading: MutableState<Boolean>,
    private val token: String,
    private val context: Context,
    private val phone: String
) {
    @Composable
    fun LazyItemScope.Item() {
        // When showPasswordChange becomes false the card animates out rather than vanishing at
        // once; the content stays composed until the exit animation ends.
        AnimatedVisibility(visible = showPasswordChange.value) {
            Card(
                modifier = Modifier.fillMaxWidth()
                    .border(1.dp, Color(0xFFFF2A7A).copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1438))
            ) {
                PasswordChangeCardContent(
                    newPassword = newPassword,
                    isPasswordVisible = isPasswordVisible,
                    otpSent = otpSent,
                    otpInput = otpInput,
                    isAutoFilling = isAutoFilling,
                    scope = scope,
                    otpLoading = otpLoading,
                    token = token,
                    context = context,
                    showPasswordChange = showPasswordChange,
                    phone = phone
                )
            }
        }
    }
}
