// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): the sign-in
// screen. Its Google button asks for the account's email (field "google_email", button "google_continue").
package com.firebase.ui.auth.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import com.firebase.ui.auth.AuthException
import com.firebase.ui.auth.AuthState
import com.firebase.ui.auth.FirebaseAuthUI
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.configuration.auth_provider.signInWithGoogle
import com.firebase.ui.auth.ui.components.AuthButton
import com.firebase.ui.auth.ui.components.AuthField
import com.firebase.ui.auth.ui.components.AuthForm
import com.firebase.ui.auth.ui.components.AuthLink
import com.firebase.ui.auth.ui.components.LocalTopLevelDialogController
import com.firebase.ui.auth.ui.components.TopLevelDialogController
import com.google.firebase.auth.AuthResult
import kotlinx.coroutines.launch

/** What the signed-in content gets besides the state; the app's content uses none of it, so it is empty here. */
class AuthSuccessUiContext internal constructor()

/**
 * Signed out: the configured providers' buttons (Google here), then [onSignInSuccess] or [onSignInFailure]
 * (with an error dialog). Signed in: [authenticatedContent].
 */
@Composable
fun FirebaseAuthScreen(
    configuration: AuthUIConfiguration,
    onSignInSuccess: (AuthResult) -> Unit,
    onSignInFailure: (AuthException) -> Unit,
    onSignInCancelled: () -> Unit,
    modifier: Modifier = Modifier,
    authUI: FirebaseAuthUI = FirebaseAuthUI.getInstance(),
    authenticatedContent: (@Composable (AuthState, AuthSuccessUiContext) -> Unit)? = null
) {
    val authState by authUI.authStateFlow().collectAsState(AuthState.Idle)
    var user by remember { mutableStateOf(authUI.auth.currentUser) }
    var askEmail by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    val dialogs = remember { TopLevelDialogController() }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    CompositionLocalProvider(LocalTopLevelDialogController provides dialogs) {
        Box(modifier) {
            if (user != null) {
                authenticatedContent?.invoke(authState, AuthSuccessUiContext())
            } else AuthForm(configuration, authState is AuthState.Loading) {
                if (configuration.providers.any { it is AuthProvider.Google }) {
                    if (!askEmail) {
                        AuthButton("Sign in with Google", "google_sign_in", true) { askEmail = true }
                    } else {
                        AuthField("Google account email", email, { email = it }, "google_email", keyboard = KeyboardType.Email)
                        AuthButton("Continue", "google_continue", email.isNotBlank() && authState !is AuthState.Loading) {
                            scope.launch {
                                try {
                                    val result = signInWithGoogle(authUI, email)
                                    onSignInSuccess(result)
                                    user = result.user
                                } catch (e: AuthException) {
                                    onSignInFailure(e)
                                    dialogs.showErrorDialog(e, {}, {})
                                }
                            }
                        }
                    }
                }
                configuration.tosUrl?.let { AuthLink("Terms of Service", "tos", { uriHandler.openUri(it) }) }
                configuration.privacyPolicyUrl?.let { AuthLink("Privacy Policy", "privacy", { uriHandler.openUri(it) }) }
                AuthLink("Cancel", "cancel", onSignInCancelled)
            }
            dialogs.Host()
        }
    }
}
