// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): the library
// defines these two in its EmailAuthScreen.kt, which the project replaces with its own.
package com.firebase.ui.auth.ui.screens.email

enum class EmailAuthMode { SignIn, EmailLinkSignIn, SignUp, ResetPassword }

data class EmailAuthContentState(
    val mode: EmailAuthMode,
    val isLoading: Boolean,
    val error: String?,
    val email: String,
    val onEmailChange: (String) -> Unit,
    val password: String,
    val onPasswordChange: (String) -> Unit,
    val confirmPassword: String,
    val onConfirmPasswordChange: (String) -> Unit,
    val displayName: String,
    val onDisplayNameChange: (String) -> Unit,
    val onRetrievedCredential: (Pair<String, String>) -> Unit,
    val onSignInClick: () -> Unit,
    val onSignInEmailLinkClick: () -> Unit,
    val onSignUpClick: () -> Unit,
    val onSendResetLinkClick: () -> Unit,
    val onGoToSignUp: () -> Unit,
    val onGoToSignIn: () -> Unit,
    val onGoToResetPassword: () -> Unit,
    val onGoToEmailLinkSignIn: () -> Unit,
    val resetLinkSent: Boolean,
    val emailSignInLinkSent: Boolean
)
