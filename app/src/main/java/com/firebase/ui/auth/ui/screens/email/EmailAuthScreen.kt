/*
 * Compose screen that runs email sign-in, sign-up, password reset and email-link sign-in on top of
 * a FirebaseAuthUI instance. Form fields and the current mode live in saveable state, while
 * progress, errors and results come only from the states collected from authStateFlow, not from
 * the return values of the provider calls. A LaunchedEffect reacts to Success, Error and Cancelled
 * states by calling the callbacks and, for errors, showing a dialog whose recovery action can
 * switch modes. All values and handlers are bundled into an EmailAuthContentState on every
 * recomposition and handed either to custom content or to DefaultEmailAuthContent, which picks the
 * form for the current mode.
 */
package com.firebase.ui.auth.ui.screens.email

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.firebase.ui.auth.AuthException
import com.firebase.ui.auth.AuthState
import com.firebase.ui.auth.FirebaseAuthUI
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.configuration.auth_provider.createOrLinkUserWithEmailAndPassword
import com.firebase.ui.auth.configuration.auth_provider.sendPasswordResetEmail
import com.firebase.ui.auth.configuration.auth_provider.sendSignInLinkToEmail
import com.firebase.ui.auth.configuration.auth_provider.signInWithEmailAndPassword
import com.firebase.ui.auth.configuration.auth_provider.signInWithEmailLink
import com.firebase.ui.auth.configuration.string_provider.LocalAuthUIStringProvider
import com.firebase.ui.auth.ui.components.LocalTopLevelDialogController
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import kotlinx.coroutines.launch

/**
 * Email authentication screen that orchestrates sign-in, sign-up, and password reset flows.
 * Uses a default UI, but can be overridden by
 * passing a custom Composable to the [content] parameter.
 *
 * @param context The Android context.
 * @param configuration The authentication UI configuration.
 * @param authUI The FirebaseAuthUI instance for state management.
 * @param credential Optional AuthCredential for account linking after successful authentication.
 * @param emailLinkFromDifferentDevice Email link from different device for cross-device linking.
 * @param onSuccess Callback invoked on successful authentication.
 * @param onError Callback invoked on authentication error.
 * @param onCancel Callback invoked on cancellation.
 * @param content Optional custom UI renderer.
 */
@Composable
fun EmailAuthScreen(
    context: Context,
    configuration: AuthUIConfiguration,
    authUI: FirebaseAuthUI,
    credential: AuthCredential? = null,
    emailLinkFromDifferentDevice: String? = null,
    onSuccess: (AuthResult) -> Unit,
    onError: (AuthException) -> Unit,
    onCancel: () -> Unit,
    content: @Composable ((EmailAuthContentState) -> Unit)? = null
) {
    // first() throws NoSuchElementException when the configuration has no AuthProvider.Email, so
    // one must be configured before this screen is shown.
    val emailProvider = configuration.providers.filterIsInstance<AuthProvider.Email>().first()
    val stringProvider = LocalAuthUIStringProvider.current
    val topLevelDialogController = LocalTopLevelDialogController.current
    val coroutineScope = rememberCoroutineScope()

    // Both conditions are needed: a link passed with email-link sign-in disabled still opens in
    // SignIn, and an enabled provider without a link also starts in SignIn.
    val initialMode = if (emailLinkFromDifferentDevice != null && emailProvider.isEmailLinkSignInEnabled()) {
        EmailAuthMode.EmailLinkSignIn
    } else {
        EmailAuthMode.SignIn
    }
    // Keying on initialMode discards the saved mode and starts again from the new initial mode if
    // that value changes; otherwise the chosen mode survives configuration changes.
    val mode = rememberSaveable(initialMode) { mutableStateOf<EmailAuthMode>(initialMode) }

    val displayName = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val confirmPassword = rememberSaveable { mutableStateOf("") }

    // The four field holders are listed together so each onGoTo handler can clear every field
    // before switching mode.
    val resettableStates = listOf(
        displayName,
        email,
        password,
        confirmPassword
    )

    // Starts as Idle until the flow emits; each emission recomposes the screen and restarts the
    // LaunchedEffect below.
    val authState by authUI.authStateFlow().collectAsState(initial = AuthState.Idle)
    val isLoading = authState is AuthState.Loading
    // Captured once at first composition, so a different credential passed on a later
    // recomposition is ignored by the sign-in and link calls.
    val passedCredential = remember { credential }

    // Only the Error state yields text, and even then it is null when the exception carries no
    // message.
    val authError = when (val state = authState) {
        is AuthState.Error -> state.exception.message
        else -> null
    }

    val isPasswordResetLinkSent = authState is AuthState.PasswordResetLinkSent
    val isEmailSignInLinkSent = authState is AuthState.EmailSignInLinkSent

    // Holds an email and password pair reported by the sign-in form; plain remember, so unlike the
    // fields it is lost when the activity is recreated.
    val autoRetrievedCredential = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on authState, so it runs once per distinct state value; a new state equal to the
    // previous one does not trigger it again.
    LaunchedEffect(authState) {
        // Handle state changes: invoke callbacks and show dialogs on terminal states.
        Log.d("EmailAuthScreen", "Current state: $authState")
        when (val currentState = authState) {
            is AuthState.Success -> {
                // A Success whose result is null invokes nothing.
                currentState.result?.let { authResult ->
                    onSuccess(authResult)
                }
            }
            is AuthState.Error -> {
                // The exception is wrapped as an AuthException, reported to onError first, and
                // shown in a dialog only when a top-level dialog controller is provided.
                val authException = AuthException.from(currentState.exception)
                onError(authException)
                if (topLevelDialogController != null) {
                    topLevelDialogController.showErrorDialog(
                        exception = authException,
                        recoveryAction = { exception ->
                            when (exception) {
                                is AuthException.UserNotFoundException -> {
                                    // A missing user leads to SignUp only when the email provider
                                    // allows new accounts; mode changes here keep the typed
                                    // fields, unlike the onGoTo handlers.
                                    if (configuration.providers.filterIsInstance<AuthProvider.Email>().first().isNewAccountsAllowed()) {
                                        mode.value = EmailAuthMode.SignUp
                                    }
                                }
                                is AuthException.InvalidCredentialsException -> Unit
                                is AuthException.EmailAlreadyInUseException -> {
                                    // An email already in use sends the user back to SignIn with
                                    // the entered values kept.
                                    mode.value = EmailAuthMode.SignIn
                                }
                                else -> Unit
                            }
                        },
                        onDismiss = {
                        }
                    )
                }
            }
            is AuthState.Cancelled -> {
                // Only the Cancelled state reaches onCancel here; the default forms also receive
                // onCancel directly.
                onCancel()
            }
            else -> Unit
        }
    }

    // Rebuilt on every recomposition from the current holder values; the change lambdas write to
    // those holders, which triggers the next recomposition.
    val contentState = EmailAuthContentState(
        mode = mode.value,
        isLoading = isLoading,
        error = authError,
        email = email.value,
        onEmailChange = { newValue -> email.value = newValue },
        password = password.value,
        onPasswordChange = { newValue -> password.value = newValue },
        confirmPassword = confirmPassword.value,
        onConfirmPasswordChange = { newValue -> confirmPassword.value = newValue },
        displayName = displayName.value,
        onDisplayNameChange = { newValue -> displayName.value = newValue },
        onRetrievedCredential = { retrievedCredential ->
            autoRetrievedCredential.value = retrievedCredential
        },

        onSignInClick = {
            coroutineScope.launch {
                try {
                    val match = autoRetrievedCredential.value?.let { (emailAutoR, passwordAutoR) ->
                        emailAutoR == email.value && passwordAutoR == password.value
                    } ?: false

                    // passedCredential is forwarded so the sign-in can also link the credential
                    // captured earlier.
                    signInWithEmailAndPassword(
                        authUI = authUI,
                        context = context,
                        configuration = configuration,
                        email = email.value,
                        password = password.value,
                        credential = passedCredential,
                        isAutoCredentialMatch = match
                    )
                } catch (e: Exception) {
                    // Thrown exceptions go straight to onError, separately from any Error state
                    // the call may set.
                    onError(AuthException.from(e))
                }
            }
        },
        onSignInEmailLinkClick = {
            coroutineScope.launch {
                try {
                    // With a link opened on another device, the typed email and that link complete
                    // sign-in; without one, a new sign-in link is sent to the typed email.
                    if (emailLinkFromDifferentDevice != null) {
                        signInWithEmailLink(
                            authUI = authUI,
                            context = context,
                            configuration = configuration,
                            emailAuthProvider = emailProvider,
                            email = email.value,
                            emailLink = emailLinkFromDifferentDevice
                        )
                    } else {
                        // passedCredential is passed along with the link request so it can be
                        // linked once the emailed link is used.
                        sendSignInLinkToEmail(
                            authUI = authUI,
                            context = context,
                            configuration = configuration,
                            emailAuthProvider = emailProvider,
                            email = email.value,
                            credential = passedCredential
                        )
                    }
                } catch (e: Exception) {
                    onError(AuthException.from(e))
                }
            }
        },
        onSignUpClick = {
            coroutineScope.launch {
                try {
                    // The display name from the form is passed as the new user's name; a thrown
                    // exception is caught without calling onError, so failures surface here only
                    // through authState.
                    createOrLinkUserWithEmailAndPassword(
                        authUI = authUI,
                        context = context,
                        configuration = configuration,
                        emailAuthProvider = emailProvider,
                        name = displayName.value,
                        email = email.value,
                        password = password.value
                    )
                } catch (e: Exception) {
                }
            }
        },
        onSendResetLinkClick = {
            coroutineScope.launch {
                try {
                    // Uses the action code settings from the configuration; as with sign-up, a
                    // thrown exception is caught without calling onError.
                    sendPasswordResetEmail(
                        authUI = authUI,
                        email = email.value,
                        actionCodeSettings = configuration.passwordResetActionCodeSettings
                    )
                } catch (e: Exception) {
                }
            }
        },
        onGoToSignUp = {
            resettableStates.forEach { state -> state.value = "" }
            mode.value = EmailAuthMode.SignUp
        },
        onGoToSignIn = {
            resettableStates.forEach { state -> state.value = "" }
            mode.value = EmailAuthMode.SignIn
        },
        onGoToResetPassword = {
            resettableStates.forEach { state -> state.value = "" }
            mode.value = EmailAuthMode.ResetPassword
        },
        onGoToEmailLinkSignIn = {
            resettableStates.forEach { state -> state.value = "" }
            mode.value = EmailAuthMode.EmailLinkSignIn
        },
        resetLinkSent = isPasswordResetLinkSent,
        emailSignInLinkSent = isEmailSignInLinkSent
    )

    // Custom content replaces the default forms entirely; EmailAuthContentState carries no cancel
    // handler, so custom content has to obtain cancellation another way.
    if (content != null) {
        content(contentState)
    } else {
        DefaultEmailAuthContent(
            configuration = configuration,
            state = contentState,
            onCancel = onCancel
        )
    }
}

/**
 * Default UI renderer that routes to the appropriate mode-specific UI component
 * based on the current screen state.
 */
@Composable
private fun DefaultEmailAuthContent(
    configuration: AuthUIConfiguration,
    state: EmailAuthContentState,
    onCancel: () -> Unit
) {
    // The when covers each EmailAuthMode and forwards only the state values and handlers the
    // chosen form needs.
    when (state.mode) {
        EmailAuthMode.SignIn -> {
            // SignIn is the only form given onRetrievedCredential, so the auto-credential match in
            // onSignInClick depends on this form reporting it.
            SignInUI(
                configuration = configuration,
                isLoading = state.isLoading,
                sentEmailLink = state.emailSignInLinkSent,
                email = state.email,
                password = state.password,
                onEmailChange = state.onEmailChange,
                onPasswordChange = state.onPasswordChange,
                onRetrievedCredential = state.onRetrievedCredential,
                onSignInClick = state.onSignInClick,
                goToSignUp = state.onGoToSignUp,
                goToResetPassword = state.onGoToResetPassword,
                goToEmailLinkSignIn = state.onGoToEmailLinkSignIn,
                onCancel = onCancel
            )
        }
        EmailAuthMode.EmailLinkSignIn -> {
            // The email-link form receives emailSignInLinkSent so it can show that the link went
            // out, and it offers paths to password sign-in and reset but not to sign-up.
            SignInEmailLinkUI(
                configuration = configuration,
                isLoading = state.isLoading,
                sentEmailLink = state.emailSignInLinkSent,
                email = state.email,
                onEmailChange = state.onEmailChange,
                onSignInEmailLinkClick = state.onSignInEmailLinkClick,
                goToSignIn = state.onGoToSignIn,
                goToResetPassword = state.onGoToResetPassword,
                onCancel = onCancel
            )
        }
        EmailAuthMode.SignUp -> {
            // Sign-up is the only form given displayName and confirmPassword; it returns to
            // sign-in through onGoToSignIn, which clears all fields.
            SignUpUI(
                configuration = configuration,
                isLoading = state.isLoading,
                displayName = state.displayName,
                email = state.email,
                password = state.password,
                confirmPassword = state.confirmPassword,
                onDisplayNameChange = state.onDisplayNameChange,
                onEmailChange = state.onEmailChange,
                onPasswordChange = state.onPasswordChange,
                onConfirmPasswordChange = state.onConfirmPasswordChange,
                onGoToSignIn = state.onGoToSignIn,
                onSignUpClick = state.onSignUpClick,
                onCancel = onCancel
            )
        }
        EmailAuthMode.ResetPassword -> {
            // resetEmailSent mirrors the PasswordResetLinkSent auth state rather than a local
            // flag, so it resets when authState moves to another state.
            ResetPasswordUI(
                configuration = configuration,
                isLoading = state.isLoading,
                email = state.email,
                resetEmailSent = state.resetLinkSent,
                onEmailChange = state.onEmailChange,
                onSendResetLinkClick = state.onSendResetLinkClick,
                goToSignIn = state.onGoToSignIn,
                onCancel = onCancel
            )
        }
    }
}
