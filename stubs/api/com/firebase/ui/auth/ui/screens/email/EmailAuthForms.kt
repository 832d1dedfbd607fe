// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): the email forms.
// Fields carry the test tags "display_name", "email", "password", "confirm_password"; buttons carry tags too.
@file:Suppress("UNUSED_PARAMETER")

package com.firebase.ui.auth.ui.screens.email

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.configuration.string_provider.LocalAuthUIStringProvider
import com.firebase.ui.auth.ui.components.AuthButton
import com.firebase.ui.auth.ui.components.AuthField
import com.firebase.ui.auth.ui.components.AuthForm
import com.firebase.ui.auth.ui.components.AuthLink

private fun AuthUIConfiguration.email() = providers.filterIsInstance<AuthProvider.Email>().firstOrNull()

/** [onRetrievedCredential] would report a saved password; the phone keeps none to offer. */
@Composable
fun SignInUI(
    configuration: AuthUIConfiguration, isLoading: Boolean, sentEmailLink: Boolean, email: String, password: String,
    onEmailChange: (String) -> Unit, onPasswordChange: (String) -> Unit,
    onRetrievedCredential: (Pair<String, String>) -> Unit, onSignInClick: () -> Unit, goToSignUp: () -> Unit,
    goToResetPassword: () -> Unit, goToEmailLinkSignIn: () -> Unit, onCancel: () -> Unit
) {
    val s = LocalAuthUIStringProvider.current
    AuthForm(configuration, isLoading) {
        if (sentEmailLink) Text(s.signInLinkSent, Modifier.testTag("link_sent"))
        AuthField(s.email, email, onEmailChange, "email", keyboard = KeyboardType.Email)
        AuthField(s.password, password, onPasswordChange, "password", secret = true)
        AuthButton(s.signIn, "sign_in", !isLoading && email.isNotBlank() && password.isNotEmpty(), onSignInClick)
        if (configuration.email()?.isNewAccountsAllowed() != false) AuthLink(s.signUp, "go_sign_up", goToSignUp)
        AuthLink(s.forgotPassword, "go_reset_password", goToResetPassword)
        if (configuration.email()?.isEmailLinkSignInEnabled() == true) {
            AuthLink(s.emailLinkSignIn, "go_email_link", goToEmailLinkSignIn)
        }
        AuthLink(s.cancel, "cancel", onCancel)
    }
}

@Composable
fun SignInEmailLinkUI(
    configuration: AuthUIConfiguration, isLoading: Boolean, sentEmailLink: Boolean, email: String,
    onEmailChange: (String) -> Unit, onSignInEmailLinkClick: () -> Unit, goToSignIn: () -> Unit,
    goToResetPassword: () -> Unit, onCancel: () -> Unit
) {
    val s = LocalAuthUIStringProvider.current
    AuthForm(configuration, isLoading) {
        if (sentEmailLink) Text(s.signInLinkSent, Modifier.testTag("link_sent"))
        AuthField(s.email, email, onEmailChange, "email", keyboard = KeyboardType.Email)
        AuthButton(s.sendSignInLink, "send_link", !isLoading && email.isNotBlank(), onSignInEmailLinkClick)
        AuthLink(s.backToSignIn, "go_sign_in", goToSignIn)
        AuthLink(s.forgotPassword, "go_reset_password", goToResetPassword)
        AuthLink(s.cancel, "cancel", onCancel)
    }
}

@Composable
fun SignUpUI(
    configuration: AuthUIConfiguration, isLoading: Boolean, displayName: String, email: String, password: String,
    confirmPassword: String, onDisplayNameChange: (String) -> Unit, onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit, onConfirmPasswordChange: (String) -> Unit, onGoToSignIn: () -> Unit,
    onSignUpClick: () -> Unit, onCancel: () -> Unit
) {
    val s = LocalAuthUIStringProvider.current
    val differ = confirmPassword.isNotEmpty() && confirmPassword != password
    AuthForm(configuration, isLoading) {
        AuthField(s.name, displayName, onDisplayNameChange, "display_name")
        AuthField(s.email, email, onEmailChange, "email", keyboard = KeyboardType.Email)
        AuthField(s.password, password, onPasswordChange, "password", secret = true)
        AuthField(s.confirmPassword, confirmPassword, onConfirmPasswordChange, "confirm_password", secret = true)
        if (differ) Text(s.passwordsDiffer, Modifier.testTag("passwords_differ"))
        AuthButton(s.signUp, "sign_up", !isLoading && email.isNotBlank() && password.isNotEmpty() &&
            confirmPassword == password, onSignUpClick)
        AuthLink(s.backToSignIn, "go_sign_in", onGoToSignIn)
        AuthLink(s.cancel, "cancel", onCancel)
    }
}

@Composable
fun ResetPasswordUI(
    configuration: AuthUIConfiguration, isLoading: Boolean, email: String, resetEmailSent: Boolean,
    onEmailChange: (String) -> Unit, onSendResetLinkClick: () -> Unit, goToSignIn: () -> Unit, onCancel: () -> Unit
) {
    val s = LocalAuthUIStringProvider.current
    AuthForm(configuration, isLoading) {
        if (resetEmailSent) Text(s.resetLinkSent, Modifier.testTag("reset_sent"))
        AuthField(s.email, email, onEmailChange, "email", keyboard = KeyboardType.Email)
        AuthButton(s.sendResetLink, "send_reset", !isLoading && email.isNotBlank(), onSendResetLinkClick)
        AuthLink(s.backToSignIn, "go_sign_in", goToSignIn)
        AuthLink(s.cancel, "cancel", onCancel)
    }
}
