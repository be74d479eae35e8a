/*
 * Login form that keeps its inputs and flags in remembered state and sends them through submit.
 * The first submit calls ApiHelper.login with email, password and role. An answer of REQUIRES_OTP
 * sets otpRequired, which adds the OTP field and turns the button into Verify OTP, and later
 * submits go to ApiHelper.verifyLogin instead. Any other successful answer passes the token before
 * the first bar, together with the chosen role, to onLoggedIn.
 */
package com.caldator.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldator.personal.utils.ApiHelper
import kotlinx.coroutines.launch

/**
 * Email, password and the role to log in as. Where the server asks for an OTP, the OTP field and
 * its verify button take the login button's place. onLoggedIn gets the token and the role.
 */
@Composable
fun LoginScreen(onLoggedIn: (token: String, role: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Admin stays selected until a chip is tapped; onLoggedIn gets the role as chosen here, not as
    // any server answer states it.
    val role = remember { mutableStateOf("Admin") }
    val otp = remember { mutableStateOf("") }
    val otpRequired = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // login and verifyLogin both answer "token|name" on success, or an error text
    fun submit() {
        // Set before launching, so from the next frame the button is disabled and shows a spinner,
        // and the old error text is gone.
        loading.value = true
        error.value = ""
        scope.launch {
            // verifyLogin is not given the role, so once otpRequired is set, changing the chip
            // only changes what onLoggedIn receives.
            val (ok, res) = if (otpRequired.value) ApiHelper.verifyLogin(email.value, password.value, otp.value)
            else ApiHelper.login(email.value, password.value, role.value)
            // Cleared before the branch, so the button comes back in every outcome, the OTP step
            // included.
            loading.value = false
            when {
                // On failure res is the error text; it shows in red above the button until the
                // next submit clears it.
                !ok -> error.value = res
                // Checked before the token branch, so the REQUIRES_OTP answer is never split as a
                // token. For abc|Rahim the token is abc; an answer with no bar is passed whole.
                res == "REQUIRES_OTP" -> otpRequired.value = true
                else -> onLoggedIn(res.substringBefore('|'), role.value)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Caldator", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            colors = customTextFieldColors(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            colors = customTextFieldColors(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Spacer(Modifier.height(8.dp))
        // The chips stay tappable during the OTP step and while a request runs.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (r in listOf("Admin", "Agent")) {
                FilterChip(selected = role.value == r, onClick = { role.value = r }, label = { Text(r) })
            }
        }
        // otpRequired is only ever set on this screen, never cleared, so once shown the OTP field
        // stays for as long as the screen is composed.
        if (otpRequired.value) {
            OutlinedTextField(
                value = otp.value,
                onValueChange = { otp.value = it },
                modifier = Modifier.fillMaxWidth(),
                colors = customTextFieldColors(),
                label = { Text("OTP") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
        }
        if (error.value.isNotEmpty()) Text(error.value, color = Color(0xFFFF5252), fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        // Disabled while loading, so no second request starts until the first has answered.
        Button(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !loading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF2A7A))
        ) {
            if (loading.value) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
            else Text(if (otpRequired.value) "Verify OTP" else "Login")
        }
    }
}
