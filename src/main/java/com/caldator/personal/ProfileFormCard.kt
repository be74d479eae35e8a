/*
 * Wraps the profile edit form in a card with a 1dp outline at half opacity and rounded 16dp
 * corners, then passes all nine parameters unchanged to ProfileFormColumnContent. Because it
 * extends AnimatedVisibilityScope, it can only be called from inside an AnimatedVisibility content
 * block, which is how ProfileFormItem uses it.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun AnimatedVisibilityScope.ProfileFormCard(
    roleStr: String,
    editPhone: MutableState<String>,
    editCompany: MutableState<String>,
    scope: CoroutineScope,
    isSavingProfile: MutableState<Boolean>,
    token: String,
    context: Context,
    profileJson: MutableState<JSONObject>,
    showEditProfile: MutableState<Boolean>
) {
    Card(
        modifier = Modifier.fillMaxWidth().border(
            width = 1.dp,
            color = Color(0xFF00E676).copy(alpha = 0.5f),
            shape = RoundedCornerShape(16.dp)
        ),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1438))
    ) {
        // The MutableState holders are passed as objects rather than as their values, so whatever
        // the form writes into them updates the states the caller owns.
        ProfileFormColumnContent(
            roleStr, editPhone, editCompany,
            scope, isSavingProfile, token, context, profileJson,
            showEditProfile
        )
    }
}
