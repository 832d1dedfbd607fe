// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): texts of the forms.
package com.firebase.ui.auth.configuration.string_provider

import androidx.compose.runtime.staticCompositionLocalOf

/** Labels of the stand-in's email forms. */
open class AuthUIStringProvider {
    open val email = "Email"
    open val password = "Password"
    open val confirmPassword = "Confirm password"
    open val name = "Name"
    open val signIn = "Sign in"
    open val signUp = "Create account"
    open val forgotPassword = "Forgot password?"
    open val sendResetLink = "Send reset link"
    open val resetLinkSent = "A password reset link was sent."
    open val emailLinkSignIn = "Sign in with email link"
    open val sendSignInLink = "Send sign-in link"
    open val signInLinkSent = "A sign-in link was sent. Open it to finish."
    open val passwordsDiffer = "Passwords do not match"
    open val backToSignIn = "Back to sign in"
    open val cancel = "Cancel"
}

val LocalAuthUIStringProvider = staticCompositionLocalOf { AuthUIStringProvider() }
