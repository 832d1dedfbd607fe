// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): providers and
// the email sign-in functions, which work against the stand-in FirebaseAuth and report into authUI's state.
@file:Suppress("UNUSED_PARAMETER")

package com.firebase.ui.auth.configuration.auth_provider

import android.content.Context
import com.firebase.ui.auth.AuthException
import com.firebase.ui.auth.AuthState
import com.firebase.ui.auth.FirebaseAuthUI
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

sealed class AuthProvider {
    /** The stand-in signs a Google account in by its email: no scopes are asked, no server client id is used. */
    class Google(scopes: List<String>, serverClientId: String?) : AuthProvider()

    /** The MFA screen's SMS factor takes the number typed there. */
    class Phone(defaultNumber: String?, defaultCountryCode: String?, allowedCountries: List<String>?) : AuthProvider()

    class Email(
        private val emailLinkSignInEnabled: Boolean = false,
        private val newAccountsAllowed: Boolean = true,
        val emailLinkActionCodeSettings: ActionCodeSettings? = null
    ) : AuthProvider() {
        fun isEmailLinkSignInEnabled() = emailLinkSignInEnabled
        fun isNewAccountsAllowed() = newAccountsAllowed
    }
}

/**
 * Runs [work], putting Loading, then [done] (or Success) or Error into authUI's state. A failure gives null,
 * or is thrown as an AuthException when [rethrow].
 */
private suspend fun <T> report(authUI: FirebaseAuthUI, done: AuthState?, rethrow: Boolean = false, work: () -> Task<T>): T? {
    authUI.update(AuthState.Loading)
    return try {
        work().await().also { authUI.update(done ?: AuthState.Success(it as AuthResult)) }
    } catch (e: Exception) {
        val error = AuthException.from(e)
        authUI.update(AuthState.Error(error))
        if (rethrow) throw error
        null
    }
}

/** Accounts are per provider here, so a pending [credential] has nothing to link to. */
suspend fun signInWithEmailAndPassword(
    authUI: FirebaseAuthUI, context: Context, configuration: AuthUIConfiguration, email: String, password: String,
    credential: AuthCredential?, isAutoCredentialMatch: Boolean
): AuthResult? = report(authUI, null) { authUI.auth.signInWithEmailAndPassword(email.trim(), password) }

/** Completes when [emailLink] is the link last sent to [email]. */
suspend fun signInWithEmailLink(
    authUI: FirebaseAuthUI, context: Context, configuration: AuthUIConfiguration, emailAuthProvider: AuthProvider.Email,
    email: String, emailLink: String
): AuthResult? = report(authUI, null) { authUI.auth.signInWithEmailLink(email.trim(), emailLink) }

/** The link is recorded on the phone and written to the log (there is no mail). */
suspend fun sendSignInLinkToEmail(
    authUI: FirebaseAuthUI, context: Context, configuration: AuthUIConfiguration, emailAuthProvider: AuthProvider.Email,
    email: String, credential: AuthCredential?
) {
    report(authUI, AuthState.EmailSignInLinkSent) {
        check(emailAuthProvider.isEmailLinkSignInEnabled()) { "Email link sign-in is not enabled" }
        authUI.auth.sendSignInLinkToEmail(email.trim(), emailAuthProvider.emailLinkActionCodeSettings)
    }
}

suspend fun createOrLinkUserWithEmailAndPassword(
    authUI: FirebaseAuthUI, context: Context, configuration: AuthUIConfiguration, emailAuthProvider: AuthProvider.Email,
    name: String, email: String, password: String
): AuthResult? = report(authUI, null) {
    check(emailAuthProvider.isNewAccountsAllowed()) { "New accounts are not allowed" }
    authUI.auth.createUserWithEmailAndPassword(email.trim(), password, name.trim().ifEmpty { null })
}

/** The reset link is recorded on the phone and written to the log (there is no mail). */
suspend fun sendPasswordResetEmail(authUI: FirebaseAuthUI, email: String, actionCodeSettings: ActionCodeSettings?) {
    report(authUI, AuthState.PasswordResetLinkSent) { authUI.auth.sendPasswordResetEmail(email.trim(), actionCodeSettings) }
}

/** The Google button of the stand-in sign-in screen: signs in the Google account named by [email]. */
internal suspend fun signInWithGoogle(authUI: FirebaseAuthUI, email: String): AuthResult =
    report(authUI, null, true) { authUI.auth.signInWithCredential(AuthCredential(FirebaseAuth.GOOGLE, email.trim())) }!!
