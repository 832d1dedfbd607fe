// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): the default
// MFA enrollment UI, one plain form per step. Tags: "factor_Sms", "factor_Totp", "remove_<uid>", "country",
// "phone", "send_code", "totp_secret", "totp_url", "continue", "code", "verify", "resend", "done", "back".
package com.firebase.ui.auth.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.firebase.ui.auth.configuration.AuthUIConfiguration
import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.mfa.MfaEnrollmentContentState
import com.firebase.ui.auth.mfa.MfaEnrollmentStep
import com.firebase.ui.auth.ui.components.AuthButton
import com.firebase.ui.auth.ui.components.AuthField
import com.firebase.ui.auth.ui.components.AuthForm
import com.firebase.ui.auth.ui.components.AuthLink
import com.firebase.ui.auth.util.CountryUtils
import com.google.firebase.auth.FirebaseUser

@Composable
fun DefaultMfaEnrollmentContent(
    state: MfaEnrollmentContentState,
    authUIConfiguration: AuthUIConfiguration,
    user: FirebaseUser
) {
    val idle = !state.isLoading
    AuthForm(authUIConfiguration, state.isLoading) {
        Text(user.email ?: user.phoneNumber ?: "")
        state.error?.let { Text(it, Modifier.testTag("error"), color = MaterialTheme.colorScheme.error) }
        when (state.step) {
            MfaEnrollmentStep.SelectFactor -> {
                state.enrolledFactors.forEach { factor ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(factor.displayName ?: factor.factorId, Modifier.weight(1f))
                        AuthLink("Remove", "remove_${factor.uid}", { state.onEnrolledFactorRemoved(factor) }, idle)
                    }
                }
                state.allowedFactors.forEach { factor ->
                    AuthButton(if (factor == MfaFactor.Sms) "Text message (SMS)" else "Authenticator app",
                        "factor_${factor.name}", idle) { state.onFactorSelected(factor) }
                }
                state.onCancel?.let { AuthLink("Skip", "cancel", it) }
            }
            MfaEnrollmentStep.ConfigureSms -> {
                var open by remember { mutableStateOf(false) }
                Box {
                    TextButton({ open = true }, Modifier.testTag("country")) {
                        Text("${state.selectedCountry.name} (${state.selectedCountry.dialCode})")
                    }
                    DropdownMenu(open, { open = false }) {
                        CountryUtils.countries.forEach { country ->
                            DropdownMenuItem({ Text("${country.name} (${country.dialCode})") },
                                { open = false; state.onCountrySelect(country) })
                        }
                    }
                }
                AuthField("Phone number", state.phoneNumber, state.onPhoneNumberChange, "phone", keyboard = KeyboardType.Phone)
                AuthButton("Send code", "send_code", idle && state.phoneNumber.isNotBlank(), state.onSendVerificationCode)
                AuthLink("Back", "back", state.onBack)
            }
            MfaEnrollmentStep.ConfigureTotp -> {
                Text("Add this key to your authenticator app:")
                state.totpSecret?.let { Text(it.sharedSecretKey, Modifier.testTag("totp_secret")) }
                state.qrCodeUrl?.let { Text(it, Modifier.testTag("totp_url")) }
                AuthButton("Continue", "continue", idle && state.totpSecret != null, state.onConfigurationComplete)
                AuthLink("Back", "back", state.onBack)
            }
            MfaEnrollmentStep.VerifyFactor -> {
                Text(if (state.selectedFactor == MfaFactor.Sms) "Enter the code sent by SMS"
                    else "Enter the code from your authenticator app")
                AuthField("Verification code", state.verificationCode, state.onCodeChange, "code", keyboard = KeyboardType.Number)
                AuthButton("Verify", "verify", idle && state.verificationCode.isNotBlank(), state.onVerifyEnrollment)
                state.onResendCode?.let {
                    AuthLink(if (state.resendTimerSeconds > 0) "Resend code in ${state.resendTimerSeconds} s" else "Resend code",
                        "resend", it, idle && state.resendTimerSeconds == 0)
                }
                AuthLink("Back", "back", state.onBack)
            }
            MfaEnrollmentStep.ShowRecoveryCodes -> {
                Text("Keep these recovery codes:")
                state.recoveryCodes?.forEach { Text(it) }
                AuthButton("Done", "done", true, state.onRecoveryCodesDone)
            }
        }
    }
}
