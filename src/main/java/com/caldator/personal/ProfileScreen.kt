/*
 * Profile screen that loads the signed-in user once, shows their fields, and hosts the edit form,
 * the password change and logout as lazy list items. All state is created in ProfileScreen and
 * passed down, so ProfileFormItem, PasswordChangeItem and saveProfile change the same holders the
 * header reads. profileJson is replaced, not mutated. The password change runs in order: Send OTP
 * asks ApiHelper.sendOtpAuth for a code to the profile's phone and sets otpSent, which registers
 * an SMS receiver that fills a six-digit code; Update Password then sends the new password with
 * that code.
 */
package com.caldator.personal

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Telephony
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.caldator.personal.utils.ApiHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Text and icons on the app's dark surfaces
val AppOnDark = Color.White

/**
 * The user's profile from /api/auth/me, with the edit form, the password change and logout.
 */
@Composable
fun ProfileScreen(token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so until the profile arrives the header shows the Profile fallback name and
    // blank values.
    val profileJson = remember { mutableStateOf(JSONObject()) }
    val showEditProfile = remember { mutableStateOf(false) }
    val editPhone = remember { mutableStateOf("") }
    val editCompany = remember { mutableStateOf("") }
    val isSavingProfile = remember { mutableStateOf(false) }
    val showPasswordChange = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }
    val isPasswordVisible = remember { mutableStateOf(false) }
    val otpSent = remember { mutableStateOf(false) }
    val otpInput = remember { mutableStateOf("") }
    val isAutoFilling = remember { mutableStateOf(false) }
    val otpLoading = remember { mutableStateOf(false) }

    // Keyed on Unit, so the profile loads once each time the screen enters composition; leaving
    // for the Transactions tab discards this state and a return loads it again.
    LaunchedEffect(Unit) {
        val (ok, res) = ApiHelper.fetchMyProfile(token)
        // A success body without a user object leaves the screen unchanged; an error shows only as
        // a toast.
        if (!ok) Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
        else JSONObject(res).optJSONObject("user")?.let { user ->
            profileJson.value = user
            // optString without a fallback gives an empty text for a missing key, so the edit
            // fields start blank then.
            editPhone.value = user.optString("phone")
            editCompany.value = user.optString("companyName")
        }
    }

    val profile = profileJson.value
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Text(profile.optString("name", "Profile"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Each line reads from the current profileJson object, so a saved phone or company
            // shows here as soon as saveProfile replaces it.
            for ((label, key) in listOf("Email" to "email", "Phone" to "phone", "Role" to "role", "Company" to "companyName")) {
                Text("$label: ${profile.optString(key)}", color = TextSecondary, fontSize = 14.sp)
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons only toggle a flag; the two forms live in the items below and can
                // be open at the same time.
                OutlinedButton(onClick = { showEditProfile.value = !showEditProfile.value }, modifier = Modifier.weight(1f)) {
                    Text("Edit Profile", color = AppOnDark)
                }
                OutlinedButton(onClick = { showPasswordChange.value = !showPasswordChange.value }, modifier = Modifier.weight(1f)) {
                    Text("Change Password", color = AppOnDark)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        item {
            // Receives the profileJson holder itself, not the snapshot, so a save can replace the
            // object the header reads.
            ProfileFormItem(
                showEditProfile, profile.optString("role"), editPhone, editCompany,
                scope, isSavingProfile, token, context, profileJson
            )
        }
        item {
            // The phone comes from this composition's snapshot, so before the profile loads Send
            // OTP would send an empty phone.
            with(
                PasswordChangeItem(
                    showPasswordChange, newPassword, isPasswordVisible, otpSent, otpInput, isAutoFilling,
                    scope, otpLoading, token, context, profile.optString("phone")
                )
            ) { Item() }
        }
        item { with(LogoutItem(onLogout)) { Item() } }
    }
}

/**
 * Sends the edited phone and company name; on success the profile takes them and the form closes.
 */
internal suspend fun saveProfile(
    token: String,
    context: Context,
    editPhone: MutableState<String>,
    editCompany: MutableState<String>,
    profileJson: MutableState<JSONObject>,
    showEditProfile: MutableState<Boolean>,
    isSavingProfile: MutableState<Boolean>
) {
    // Both fields go to updateProfile as typed. The local update below skips blank ones, so after
    // a blank field is saved the old value stays on screen.
    val (ok, message) = ApiHelper.updateProfile(token, editPhone.value, editCompany.value)
    if (ok) {
        // A new object, so that what reads profileJson is drawn again
        profileJson.value = JSONObject(profileJson.value.toString()).apply {
            if (editPhone.value.isNotBlank()) put("phone", editPhone.value)
            if (editCompany.value.isNotBlank()) put("companyName", editCompany.value)
        }
        // On failure the form stays open with the typed values for another try.
        showEditProfile.value = false
    }
    // The server's message shows in both outcomes.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    // Reset last, after the toast, in both outcomes.
    isSavingProfile.value = false
}

/**
 * The new password, then an OTP sent to the user's phone. While otpSent, an SMS receiver fills the
 * OTP from the incoming message; OtpReceiverDisposable unregisters it.
 */
@Composable
fun PasswordChangeCardContent(
    newPassword: MutableState<String>,
    isPasswordVisible: MutableState<Boolean>,
    otpSent: MutableState<Boolean>,
    otpInput: MutableState<String>,
    isAutoFilling: MutableState<Boolean>,
    scope: CoroutineScope,
    otpLoading: MutableState<Boolean>,
    token: String,
    context: Context,
    showPasswordChange: MutableState<Boolean>,
    phone: String
) {
    // The result callback does nothing: the OTP is sent whether or not RECEIVE_SMS is granted, and
    // without it the code must be typed.
    val smsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on otpSent, so a new receiver is made each time the flag changes but registered only
    // while it is true. The returned OtpReceiverDisposable is disposed before the next key and
    // when the card leaves composition.
    DisposableEffect(otpSent.value) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // One SMS can arrive as several parts; their bodies are joined in order, so a code
                // split across parts is still found. A null array from getMessagesFromIntent
                // counts as no parts.
                val text = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().joinToString("") { it.messageBody ?: "" }
                // Takes the first run of exactly six digits bounded by word edges: "Your OTP is
                // 123456" yields 123456, while a seven-digit number does not match.
                Regex("\\b\\d{6}\\b").find(text)?.let {
                    // The receiver is registered without a handler, so it runs on the main thread
                    // and the state is written there; isAutoFilling false hides the waiting line.
                    otpInput.value = it.value
                    isAutoFilling.value = false
                }
            }
        }
        // Only registered after the server accepted the send. Without RECEIVE_SMS the system does
        // not deliver SMS_RECEIVED, and the field must be filled by hand.
        if (otpSent.value) {
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED
            )
        }
        // The effect's result must be its last expression, so this comes after the registration.
        OtpReceiverDisposable(context, receiver, otpSent)
    }

    Column(modifier = Modifier.padding(16.dp)) {
        Text("পাসওয়ার্ড পরিবর্তন করুন", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            colors = customTextFieldColors(),
            label = { Text("নতুন পাসওয়ার্ড") },
            singleLine = true,
            visualTransformation = if (isPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { isPasswordVisible.value = !isPasswordVisible.value }) {
                    Icon(
                        if (isPasswordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        if (isPasswordVisible.value) "Hide password" else "Show password",
                        tint = TextSecondary
                    )
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                    smsPermission.launch(Manifest.permission.RECEIVE_SMS)
                }
                scope.launch {
                    val (ok, message) = ApiHelper.sendOtpAuth(phone)
                    if (ok) {
                        // Set only on success. On a resend otpSent is already true, so the
                        // receiver is kept, and isAutoFilling brings the waiting line back.
                        otpSent.value = true
                        isAutoFilling.value = true
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (otpSent.value) "Resend OTP" else "Send OTP", color = AppOnDark) }
        if (otpSent.value) {
            Spacer(Modifier.height(8.dp))
            // Typing hides the waiting line, but an SMS that arrives later still overwrites what
            // was typed.
            OutlinedTextField(
                value = otpInput.value,
                onValueChange = {
                    otpInput.value = it
                    isAutoFilling.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                colors = customTextFieldColors(),
                label = { Text("OTP") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            if (isAutoFilling.value) Text("Waiting for the OTP SMS...", color = TextSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Enabled only once an OTP was sent and no change is in flight. The new password is not
        // checked here, so an empty one still goes to the server.
        Button(
            onClick = {
                otpLoading.value = true
                scope.launch {
                    val (ok, message) = ApiHelper.changePassword(token, newPassword.value, otpInput.value)
                    otpLoading.value = false
                    // On success both secrets are cleared and the card closes; otpSent stays true,
                    // so reopening the card shows Resend OTP.
                    if (ok) {
                        newPassword.value = ""
                        otpInput.value = ""
                        showPasswordChange.value = false
                    }
                    // The server's message shows in both outcomes.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = otpSent.value && !otpLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF2A7A))
        ) {
            if (otpLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("Update Password")
            }
        }
    }
}
