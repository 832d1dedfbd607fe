// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): state holder.
package com.firebase.ui.auth

import android.content.Context
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** One per application; the sign-in functions push their outcome into [authStateFlow]. */
class FirebaseAuthUI private constructor(private val context: Context) {
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    private val state = MutableStateFlow<AuthState>(AuthState.Idle)
    // One flow instance, so collectAsState keeps collecting; a Success of a signed-out user reads as Idle.
    private val flow = state.map { if (it is AuthState.Success && auth.currentUser == null) AuthState.Idle else it }

    fun authStateFlow(): Flow<AuthState> = flow

    internal fun update(newState: AuthState) {
        state.value = newState
    }

    companion object {
        private var instance: FirebaseAuthUI? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuthUI {
            val context = FirebaseAuth.appContext()
            return instance?.takeIf { it.context === context } ?: FirebaseAuthUI(context).also { instance = it }
        }
    }
}

sealed class AuthState {
    data object Idle : AuthState()
    data object Loading : AuthState()
    class Success(val result: AuthResult?) : AuthState()
    class Error(val exception: Exception) : AuthState()
    data object PasswordResetLinkSent : AuthState()
    data object EmailSignInLinkSent : AuthState()
    data object Cancelled : AuthState()
}

abstract class AuthException(message: String?, cause: Throwable?) : Exception(message, cause) {
    class UserNotFoundException(message: String?, cause: Throwable?) : AuthException(message, cause)
    class InvalidCredentialsException(message: String?, cause: Throwable?) : AuthException(message, cause)
    class EmailAlreadyInUseException(message: String?, cause: Throwable?) : AuthException(message, cause)
    class UnknownException(message: String?, cause: Throwable?) : AuthException(message, cause)

    companion object {
        /** Sorts a Firebase error by its code. */
        @JvmStatic
        fun from(e: Exception): AuthException {
            if (e is AuthException) return e
            return when ((e as? FirebaseAuthException)?.errorCode) {
                "ERROR_USER_NOT_FOUND" -> UserNotFoundException(e.message, e)
                "ERROR_EMAIL_ALREADY_IN_USE" -> EmailAlreadyInUseException(e.message, e)
                "ERROR_WRONG_PASSWORD", "ERROR_INVALID_EMAIL", "ERROR_WEAK_PASSWORD", "ERROR_INVALID_ACTION_CODE",
                "ERROR_INVALID_VERIFICATION_CODE" -> InvalidCredentialsException(e.message, e)
                else -> UnknownException(e.message, e)
            }
        }
    }
}
