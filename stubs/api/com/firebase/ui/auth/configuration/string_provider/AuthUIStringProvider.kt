// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): texts of the forms.
package com.firebase.ui.auth.configuration.string_provider

import androidx.compose.runtime.staticCompositionLocalOf

/** Labels of the stand-in's email forms. */
class AuthUIStringProvider {
    val email = "Email"
    val password = "Password"
    val confirmPassword = "Confirm password"
    val name = "Name"
    val signIn = "Sign in"
    val signUp = "Create account"
    val forgotPassword = "Forgot password?"
    val sendResetLink = "Send reset link"
    val resetLinkSent = "A password reset link was sent."
    val emailLinkSignIn = "Sign in with email link"
    val sendSignInLink = "Send sign-in link"
    val signInLinkSent = "A sign-in link was sent. Open it to finish."
    val passwordsDiffer = "Passwords do not match"
    val backToSignIn = "Back to sign in"
    val cancel = "Cancel"
}

val LocalAuthUIStringProvider = staticCompositionLocalOf { AuthUIStringProvider() }
