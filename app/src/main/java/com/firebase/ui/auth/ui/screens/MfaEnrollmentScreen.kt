package com.firebase.ui.auth.ui.screens

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.firebase.ui.auth.configuration.MfaConfiguration
import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.configuration.authUIConfiguration
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.data.CountryData
import com.firebase.ui.auth.mfa.MfaEnrollmentContentState
import com.firebase.ui.auth.mfa.MfaEnrollmentStep
import com.firebase.ui.auth.mfa.SmsEnrollmentHandler
import com.firebase.ui.auth.mfa.TotpEnrollmentHandler
import com.firebase.ui.auth.mfa.TotpSecret
import com.firebase.ui.auth.util.CountryUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.MultiFactorInfo
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Main composable for MFA enrollment that adapts UI based on MfaConfiguration.
 *
 * This component supports two modes:
 * 1. **Full flow mode**: Choose factor → Configure → Verify → Complete
 * 2. **Direct mode**: When configuration has only one allowed factor, skip directly to configuration
 *
 * The flow steps:
 * 1. Factor Selection - User chooses SMS or TOTP (or auto-skipped if only one factor allowed)
 * 2. Factor Configuration - User enters phone number (SMS) or sees QR code/secret (TOTP)
 * 3. Verification - User enters code from SMS or authenticator app
 * 4. Recovery Codes - User views backup codes
 * 5. Completion - Enrollment success
 *
 * Example usage with full configuration:
 * ```kotlin
 * MfaEnrollmentScreen(
 *     user = firebaseUser,
 *     auth = firebaseAuth,
 *     configuration = MfaConfiguration(
 *         allowedFactors = listOf(MfaFactor.Sms, MfaFactor.Totp),
 *         requireEnrollment = false,
 *         generateRecoveryCodes = true
 *     ),
 *     onComplete = { /* navigate to home */ },
 *     onCancel = { /* navigate back */ }
 * )
 * ```
 *
 * Example usage for SMS only (will jump directly to phone entry):
 * ```kotlin
 * MfaEnrollmentScreen(
 *     user = firebaseUser,
 *     auth = firebaseAuth,
 *     configuration = MfaConfiguration(
 *         allowedFactors = listOf(MfaFactor.Sms),
 *         requireEnrollment = false,
 *         generateRecoveryCodes = false
 *     ),
 *     uiConfiguration = myUiConfig, // Optional
 *     onComplete = { /* navigate to home */ },
 *     onCancel = { /* navigate back */ }
 * )
 * ```
 *
 * Example usage for TOTP only (will jump directly to TOTP setup):
 * ```kotlin
 * MfaEnrollmentScreen(
 *     user = firebaseUser,
 *     auth = firebaseAuth,
 *     configuration = MfaConfiguration(
 *         allowedFactors = listOf(MfaFactor.Totp),
 *         requireEnrollment = false,
 *         generateRecoveryCodes = true
 *     ),
 *     onComplete = { /* navigate to home */ },
 *     onCancel = { /* navigate back */ }
 * )
 * ```
 *
 * Requirements:
 * - Must run within an Activity context for Firebase SMS verification
 *
 * @param user The current authenticated FirebaseUser
 * @param auth FirebaseAuth instance
 * @param configuration MFA configuration specifying allowed factors and behavior
 * @param uiConfiguration Optional UI configuration. If null, a default configuration
 *                        with the phone provider is used.
 * @param onComplete Callback when MFA enrollment is successfully completed
 * @param onCancel Callback when user cancels the enrollment flow
 * @param onError Optional callback for enrollment failures
 * @param content Optional custom content renderer for advanced customization.
 */
@Composable
fun MfaEnrollmentScreen(
    user: FirebaseUser,
    auth: FirebaseAuth,
    configuration: MfaConfiguration,
    uiConfiguration: AuthUIConfiguration? = null,
    onComplete: () -> Unit,
    onCancel: () -> Unit = {},
    onError: (Exception) -> Unit = {},
    content: @Composable ((MfaEnrollmentContentState) -> Unit)? = null
) {
    // Get Activity context for SMS handler (required for Firebase phone auth)
    val activity = LocalActivity.current
        ?: throw IllegalArgumentException(
            "MfaEnrollmentScreen must be used within an Activity context for SMS verification"
        )

    // Get coroutine scope for async operations
    val coroutineScope = rememberCoroutineScope()
    // The application context is used so the default UI configuration does not hold the Activity.
    val context = LocalContext.current.applicationContext

    // Handler instances
    val smsHandler = remember(activity, auth, user) {
        // The SMS handler is rebuilt whenever the activity, auth or user changes.
        SmsEnrollmentHandler(activity, auth, user)
    }
    val totpHandler = remember(auth, user) {
        TotpEnrollmentHandler(auth, user)
    }

    // State Management

    val step = rememberSaveable {
        // Step, selected factor, phone number, code and timer survive recreation. Verification id,
        // TOTP secret, QR URL, errors and recovery codes are plain remember and start empty again.
        mutableStateOf(MfaEnrollmentStep.SelectFactor)
    }
    val selectedFactor = rememberSaveable {
        mutableStateOf<MfaFactor?>(null)
    }
    // Loading and error flags reset to empty after recreation.
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val errorDetails = remember { mutableStateOf<Exception?>(null) }
    // This is a snapshot; it changes only when enroll or unenroll handlers re-read it.
    val enrolledFactors = remember { mutableStateOf(user.multiFactor.enrolledFactors) }

    // SMS state
    val phoneNumber = rememberSaveable { mutableStateOf("") }
    val selectedCountry = remember { mutableStateOf(CountryUtils.defaultCountry) }
    val verificationId = remember { mutableStateOf<String?>(null) }

    // TOTP state
    val totpSecret = remember { mutableStateOf<TotpSecret?>(null) }
    val qrCodeUrl = remember { mutableStateOf<String?>(null) }

    // Verification state
    val verificationCode = rememberSaveable { mutableStateOf("") }

    // Recovery codes state
    val recoveryCodes = remember { mutableStateOf<List<String>?>(null) }

    // Resend timer for SMS
    val resendTimer = rememberSaveable { mutableIntStateOf(0) }

    // Determine final UI configuration
    val finalUiConfig = remember(uiConfiguration, context) {
        // A default configuration with only the phone provider is built when none is passed. It is
        // used only by the default content.
        uiConfiguration ?: authUIConfiguration {
            this.context = context
            providers {
                provider(AuthProvider.Phone(null, null, null))
            }
        }
    }

    // Resend timer countdown
    LaunchedEffect(resendTimer.intValue) {
        if (resendTimer.intValue > 0) {
            delay(1000L)
            resendTimer.intValue -= 1
        }
    }

    // Initialize for single-factor flows
    LaunchedEffect(Unit) {
        // This runs each time the composable enters composition. With exactly one allowed factor,
        // it sets the step even if a different step was restored by rememberSaveable.
        if (configuration.allowedFactors.size == 1) {
            selectedFactor.value = configuration.allowedFactors.first()
            when (selectedFactor.value) {
                MfaFactor.Sms -> {
                    // Skip factor selection, go directly to SMS configuration
                    step.value = MfaEnrollmentStep.ConfigureSms
                }
                MfaFactor.Totp -> {
                    // Skip factor selection, go directly to TOTP configuration
                    step.value = MfaEnrollmentStep.ConfigureTotp
                    // Auto-generate TOTP secret
                    isLoading.value = true
                    try {
                        val secretResult = totpHandler.generateSecret()
                        totpSecret.value = secretResult
                        // The account name falls back from email to phone number to "User"; the
                        // issuer is the Firebase app name.
                        qrCodeUrl.value = secretResult.generateQrCodeUrl(
                            accountName = user.email ?: user.phoneNumber ?: "User",
                            issuer = auth.app.name
                        )
                        error.value = null
                        errorDetails.value = null
                    } catch (e: Exception) {
                        error.value = e.message
                        errorDetails.value = e
                        // onError is called after the error state is set, so the shown message and
                        // the callback agree.
                        onError(e)
                    } finally {
                        isLoading.value = false
                    }
                }
                // This branch is only there to make the when over a nullable factor exhaustive.
                // The factor is assigned just above.
                null -> {}
            }
        }
    }

    // Define all callbacks before creating state
    val handleBack = {
        when (step.value) {
            // Error state is still cleared below, even though the step does not change.
            MfaEnrollmentStep.SelectFactor -> {
                // Can't go back from first step
            }
            MfaEnrollmentStep.ConfigureSms,
            MfaEnrollmentStep.ConfigureTotp -> {
                step.value = MfaEnrollmentStep.SelectFactor
                // The verification id and selected country are not cleared here, only the factor,
                // phone and TOTP data.
                selectedFactor.value = null
                // Clear state when going back
                phoneNumber.value = ""
                totpSecret.value = null
                qrCodeUrl.value = null
            }
            MfaEnrollmentStep.VerifyFactor -> {
                // Only the code is cleared, so the config step shows the phone number or secret
                // entered before.
                verificationCode.value = ""
                // Go back to config step based on selected factor
                step.value = when (selectedFactor.value) {
                    MfaFactor.Sms -> MfaEnrollmentStep.ConfigureSms
                    MfaFactor.Totp -> MfaEnrollmentStep.ConfigureTotp
                    null -> MfaEnrollmentStep.SelectFactor
                }
            }
            MfaEnrollmentStep.ShowRecoveryCodes -> {
                step.value = MfaEnrollmentStep.VerifyFactor
            }
        }
        error.value = null
        errorDetails.value = null
    }

    // Choosing TOTP switches the step before the secret exists, so the config step shows loading
    // until generation finishes or fails.
    val handleFactorSelection: (MfaFactor) -> Unit = { factor ->
        selectedFactor.value = factor
        when (factor) {
            MfaFactor.Sms -> {
                step.value = MfaEnrollmentStep.ConfigureSms
            }
            MfaFactor.Totp -> {
                step.value = MfaEnrollmentStep.ConfigureTotp
                // Automatically generate secret
                coroutineScope.launch {
                    isLoading.value = true
                    try {
                        val secretResult = totpHandler.generateSecret()
                        totpSecret.value = secretResult
                        qrCodeUrl.value = secretResult.generateQrCodeUrl(
                            accountName = user.email ?: user.phoneNumber ?: "User",
                            issuer = auth.app.name
                        )
                        error.value = null
                        errorDetails.value = null
                    } catch (e: Exception) {
                        error.value = e.message
                        errorDetails.value = e
                        onError(e)
                    } finally {
                        isLoading.value = false
                    }
                }
            }
        }
    }

    val handleFactorDeletion: (MultiFactorInfo) -> Unit = { factorToRemove ->
        coroutineScope.launch {
            isLoading.value = true
            try {
                // This suspends until the unenroll task finishes and throws its failure into the
                // catch below.
                user.multiFactor.unenroll(factorToRemove).await()
                error.value = null
                errorDetails.value = null
            } catch (e: Exception) {
                error.value = e.message
                errorDetails.value = e
                onError(e)
            } finally {
                // The list is refreshed in finally, so it is re-read from the user even when
                // unenroll fails.
                enrolledFactors.value = user.multiFactor.enrolledFactors
                isLoading.value = false
            }
        }
    }

    // Cancel is offered only when enrollment isn't required
    val onCancelCallback: (() -> Unit)? = if (!configuration.requireEnrollment) {
        { onCancel() }
    } else {
        // A null callback tells the content not to offer cancel when enrollment is required.
        null
    }

    // Typing clears the message, but errorDetails keeps the last exception.
    val handlePhoneNumberChange: (String) -> Unit = { newPhone ->
        phoneNumber.value = newPhone
        error.value = null
    }

    // Changing country leaves any current error shown.
    val handleCountrySelect: (CountryData) -> Unit = { newCountry ->
        selectedCountry.value = newCountry
    }

    val handleSendVerificationCode: () -> Unit = {
        coroutineScope.launch {
            isLoading.value = true
            try {
                // The typed number is appended to the dial code as entered, with no trimming or
                // formatting.
                val fullPhoneNumber = "${selectedCountry.value.dialCode}${phoneNumber.value}"
                verificationId.value = smsHandler.sendVerificationCode(fullPhoneNumber)
                step.value = MfaEnrollmentStep.VerifyFactor
                // The countdown starts only after the send succeeded; a failed send leaves the
                // timer unchanged.
                resendTimer.intValue = SmsEnrollmentHandler.RESEND_DELAY_SECONDS
                error.value = null
                errorDetails.value = null
            } catch (e: Exception) {
                error.value = e.message
                errorDetails.value = e
                onError(e)
            } finally {
                isLoading.value = false
            }
        }
    }

    // This only advances the step. The TOTP secret is checked when the code is verified.
    val onConfigComplete: () -> Unit = {
        step.value = MfaEnrollmentStep.VerifyFactor
    }

    val handleCodeChange: (String) -> Unit = { newCode ->
        verificationCode.value = newCode
        error.value = null
    }

    val handleVerifyEnrollment: () -> Unit = {
        coroutineScope.launch {
            isLoading.value = true
            try {
                when (selectedFactor.value) {
                    MfaFactor.Sms -> {
                        // Returning from inside try still runs finally, so loading is cleared, but
                        // no error is set and the step stays at VerifyFactor.
                        val currentVerificationId = verificationId.value ?: return@launch
                        smsHandler.enrollWithVerificationCode(currentVerificationId, verificationCode.value)
                    }
                    MfaFactor.Totp -> {
                        val currentSecret = totpSecret.value ?: return@launch
                        totpHandler.enrollWithVerificationCode(currentSecret, verificationCode.value)
                    }
                    null -> return@launch
                }
                // Enrolled factors are re-read so the list includes the factor just added.
                enrolledFactors.value = user.multiFactor.enrolledFactors
                // Recovery codes are only shown when the configuration asks for them
                if (configuration.generateRecoveryCodes) {
                    // Codes are created locally, and nothing in this function sends or stores
                    // them.
                    recoveryCodes.value = generateRecoveryCodes()
                    step.value = MfaEnrollmentStep.ShowRecoveryCodes
                } else {
                    // onComplete runs inside try, so an exception it throws is caught and reported
                    // through error and onError as if enrollment had failed.
                    onComplete()
                }
                error.value = null
                errorDetails.value = null
            } catch (e: Exception) {
                error.value = e.message
                errorDetails.value = e
                onError(e)
            } finally {
                isLoading.value = false
            }
        }
    }

    // This is decided at composition time from the current factor. It is null for TOTP or when no
    // factor is chosen, so no resend action is offered.
    val handleResendSmsCode: (() -> Unit)? = if (selectedFactor.value == MfaFactor.Sms) {
        {
            // Taps are ignored while the countdown is above zero.
            if (resendTimer.intValue == 0) {
                coroutineScope.launch {
                    // Without an id from a prior send, this returns before loading is set, so
                    // nothing visible happens.
                    val currentVerificationId = verificationId.value ?: return@launch
                    isLoading.value = true
                    try {
                        // The new id replaces the old one, and any code already typed is kept.
                        verificationId.value = smsHandler.resendVerificationCode(currentVerificationId)
                        resendTimer.intValue = SmsEnrollmentHandler.RESEND_DELAY_SECONDS
                        error.value = null
                        errorDetails.value = null
                    } catch (e: Exception) {
                        error.value = e.message
                        errorDetails.value = e
                        onError(e)
                    } finally {
                        isLoading.value = false
                    }
                }
            }
        }
    } else {
        null
    }

    val handleRecoveryCodesDone: () -> Unit = {
        onComplete()
    }

    // Build state for content
    val state = MfaEnrollmentContentState(
        step = step.value,
        isLoading = isLoading.value,
        error = error.value,
        errorDetails = errorDetails.value,
        onBack = handleBack,

        allowedFactors = configuration.allowedFactors,
        enrolledFactors = enrolledFactors.value,
        onFactorSelected = handleFactorSelection,
        onEnrolledFactorRemoved = handleFactorDeletion,
        onCancel = onCancelCallback,

        phoneNumber = phoneNumber.value,
        onPhoneNumberChange = handlePhoneNumberChange,
        selectedCountry = selectedCountry.value,
        onCountrySelect = handleCountrySelect,
        onSendVerificationCode = handleSendVerificationCode,

        totpSecret = totpSecret.value,
        qrCodeUrl = qrCodeUrl.value,
        onConfigurationComplete = onConfigComplete,

        verificationCode = verificationCode.value,
        onCodeChange = handleCodeChange,
        onVerifyEnrollment = handleVerifyEnrollment,

        selectedFactor = selectedFactor.value,
        resendTimerSeconds = resendTimer.intValue,
        onResendCode = handleResendSmsCode,

        recoveryCodes = recoveryCodes.value,
        onRecoveryCodesDone = handleRecoveryCodesDone
    )

    // Render content (custom or default)
    if (content != null) {
        // Custom content receives only the state; finalUiConfig and user are not passed to it.
        content(state)
    } else {
        DefaultMfaEnrollmentContent(
            state = state,
            authUIConfiguration = finalUiConfig,
            user = user
        )
    }
}

/**
 * Generates recovery codes shown after enrollment.
 */
private fun generateRecoveryCodes(): List<String> {
    // SecureRandom is adapted to kotlin.random.Random so range.random can draw from it.
    val random = SecureRandom().asKotlinRandom()
    // 10 four-digit codes, each with a four-digit suffix
    return List(10) {
        // Each code is four digits from 0 to 9, so leading zeros are possible, plus a suffix from
        // 1000 to 9999, e.g. "0427-5813". Duplicates across the ten codes are not prevented.
        val code = List(4) { (0..9).random(random) }.joinToString("")
        "$code-${(1000..9999).random(random)}"
    }
}
