/*
 * Hosts the whole app in one Compose tree under a dark Material theme. The remembered session pair
 * picks the screen. When it is null, LoginScreen shows, and its callback stores the token and
 * role. Otherwise a row of two buttons switches between CalculationScreen and ProfileScreen
 * through showProfile, and ProfileScreen's logout sets the session back to null.
 */
package com.caldator.personal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The login screen until a login succeeds, then the transactions and the profile screens; logout
 * returns to the login screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(onPrimary = Color.White)) {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0D091B)) {
                    // The token and the role it logged in as
                    val session = remember { mutableStateOf<Pair<String, String>?>(null) }
                    // Reset to false on each login, so a new session always opens on the
                    // transactions view.
                    val showProfile = remember { mutableStateOf(false) }
                    val current = session.value
                    if (current == null) {
                        LoginScreen { token, role ->
                            showProfile.value = false
                            session.value = token to role
                        }
                    } else Column {
                        Row {
                            TextButton(onClick = { showProfile.value = false }) { Text("Transactions", color = Color.White) }
                            TextButton(onClick = { showProfile.value = true }) { Text("Profile", color = Color.White) }
                        }
                        // ProfileScreen gets only the token; the role reaches CalculationScreen
                        // alone. Both states use remember, not rememberSaveable, so an activity
                        // recreation drops the session.
                        if (showProfile.value) ProfileScreen(current.first) { session.value = null }
                        else CalculationScreen(current.first, current.second)
                    }
                }
            }
        }
    }
}
