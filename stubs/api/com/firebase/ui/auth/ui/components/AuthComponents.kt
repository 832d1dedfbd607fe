// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): error dialog
// controller, and the plain form pieces the stand-in screens are built from.
package com.firebase.ui.auth.ui.components

import android.widget.ImageView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.firebase.ui.auth.AuthException
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.firebase.ui.auth.configuration.theme.AuthUIAsset

/** Shows one error at a time; [Host] draws it (FirebaseAuthScreen provides and hosts one). */
class TopLevelDialogController {
    private class Pending(val exception: AuthException, val recoveryAction: (AuthException) -> Unit, val onDismiss: () -> Unit)

    private var pending by mutableStateOf<Pending?>(null)

    /** "OK" runs [recoveryAction] with the exception; dismissing runs [onDismiss]. */
    fun showErrorDialog(exception: AuthException, recoveryAction: (AuthException) -> Unit, onDismiss: () -> Unit) {
        pending = Pending(exception, recoveryAction, onDismiss)
    }

    @Composable
    fun Host() {
        val p = pending ?: return
        AlertDialog(
            onDismissRequest = { pending = null; p.onDismiss() },
            confirmButton = {
                TextButton({ pending = null; p.recoveryAction(p.exception) }, Modifier.testTag("error_ok")) { Text("OK") }
            },
            text = { Text(p.exception.message ?: p.exception.javaClass.simpleName) }
        )
    }
}

val LocalTopLevelDialogController = compositionLocalOf<TopLevelDialogController?> { null }

/** A scrolling column with the configured logo and, while [isLoading], a spinner. */
@Composable
internal fun AuthForm(configuration: AuthUIConfiguration, isLoading: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        (configuration.logo as? AuthUIAsset.Resource)?.let { logo ->
            AndroidView({ ImageView(it).apply { setImageResource(logo.resId) } }, Modifier.size(96.dp))
        }
        if (isLoading) CircularProgressIndicator(Modifier.testTag("loading"))
        content()
    }
}

@Composable
internal fun AuthField(
    label: String, value: String, onChange: (String) -> Unit, tag: String,
    secret: Boolean = false, keyboard: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboard)
    )
}

@Composable
internal fun AuthButton(text: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().padding(top = 8.dp).testTag(tag), enabled = enabled) { Text(text) }
}

@Composable
internal fun AuthLink(text: String, tag: String, onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(onClick, Modifier.testTag(tag), enabled = enabled) { Text(text) }
}
