/*
 * Builds the profile edit form: a heading, a phone field, a company field shown only for the
 * company_owner role, and a full-width save button. Each text field writes every keystroke
 * straight into its MutableState. A tap sets isSavingProfile to true and then launches saveProfile
 * in the caller's scope with the token, context and all shared states. While that flag is true,
 * the button is disabled and shows a spinner in place of its icon and label. This stops a second
 * tap from starting another save until the flag is set back to false.
 */
package com.caldator.personal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.ProfileFormColumnContent(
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
    // A nested Column inside the ColumnScope receiver adds the 16dp inner padding and keeps every
    // child start-aligned.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "প্রোফাইল আপডেট করুন",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The field shows editPhone.value and replaces it on each change, so recomposition always
        // reflects the latest text.
        OutlinedTextField(
            value = editPhone.value,
            onValueChange = {
                editPhone.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            colors = customTextFieldColors(),
            label = { Text("ফোন নম্বর") },
            singleLine = false,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // Only company owners can edit the company name
        if (roleStr == "company_owner") {
            Spacer(modifier = Modifier.height(8.dp))
            // The role check is an exact string match. For any other role this field is absent,
            // but editCompany is still passed to saveProfile with whatever value it already holds.
            OutlinedTextField(
                value = editCompany.value,
                onValueChange = {
                    editCompany.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                colors = customTextFieldColors(),
                label = { Text("কোম্পানির নাম") }
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // onClick sets the flag synchronously before launching the coroutine, so the next
        // recomposition disables the button even before saveProfile starts running.
        Button(
            onClick = {
                isSavingProfile.value = true
                scope.launch {
                    // Runs inside the launched coroutine and receives the state holders
                    // themselves, so anything it assigns to them reaches this form and its parent
                    // on the next recomposition.
                    saveProfile(
                        token,
                        context,
                        editPhone,
                        editCompany,
                        profileJson,
                        showEditProfile,
                        isSavingProfile
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !isSavingProfile.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E676))
        ) {
            // The same flag that drives enabled also picks the content. The spinner and the icon
            // are both 18dp, which keeps the button's content the same size in either state.
            if (isSavingProfile.value) {

                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )

            } else {

                // contentDescription is null because the icon is decorative; the text label next
                // to it gives the button its meaning.
                Icon(
                    Icons.Default.Save,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )

                Spacer(modifier = Modifier.width(8.dp))

                Text("সেভ করুন")

            }
        }
    }
}
