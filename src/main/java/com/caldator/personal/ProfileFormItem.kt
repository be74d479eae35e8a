/*
 * Shows the profile edit card as a lazy list item that animates in and out as showEditProfile
 * changes, followed by a fixed 12dp gap. Because it extends LazyItemScope, it can only be called
 * from inside a lazy list item.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ProfileFormItem(
    showEditProfile: MutableState<Boolean>,
    roleStr: String,
    editPhone: MutableState<String>,
    editCompany: MutableState<String>,
    scope: CoroutineScope,
    isSavingProfile: MutableState<Boolean>,
    token: String,
    context: Context,
    profileJson: MutableState<JSONObject>
) {
    // AnimatedVisibility supplies the AnimatedVisibilityScope that ProfileFormCard requires. When
    // showEditProfile becomes false, the card animates out and leaves composition.
    AnimatedVisibility(
        visible = showEditProfile.value
    ) {
        ProfileFormCard(
            roleStr, editPhone, editCompany,
            scope, isSavingProfile, token, context, profileJson,
            showEditProfile
        )
    }
    // The spacer sits outside AnimatedVisibility, so the 12dp gap stays even while the card is
    // hidden.
    Spacer(modifier = Modifier.height(12.dp))
}
