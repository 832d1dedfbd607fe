// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): MFA enrollment.
package com.firebase.ui.auth.mfa

import android.app.Activity
import android.net.Uri
import android.util.Log
import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.data.CountryData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.MultiFactorInfo
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

enum class MfaEnrollmentStep { SelectFactor, ConfigureSms, ConfigureTotp, VerifyFactor, ShowRecoveryCodes }

data class MfaEnrollmentContentState(
    val step: MfaEnrollmentStep,
    val isLoading: Boolean,
    val error: String?,
    val errorDetails: Exception?,
    val onBack: () -> Unit,
    val allowedFactors: List<MfaFactor>,
    val enrolledFactors: List<MultiFactorInfo>,
    val onFactorSelected: (MfaFactor) -> Unit,
    val onEnrolledFactorRemoved: (MultiFactorInfo) -> Unit,
    val onCancel: (() -> Unit)?,
    val phoneNumber: String,
    val onPhoneNumberChange: (String) -> Unit,
    val selectedCountry: CountryData,
    val onCountrySelect: (CountryData) -> Unit,
    val onSendVerificationCode: () -> Unit,
    val totpSecret: TotpSecret?,
    val qrCodeUrl: String?,
    val onConfigurationComplete: () -> Unit,
    val verificationCode: String,
    val onCodeChange: (String) -> Unit,
    val onVerifyEnrollment: () -> Unit,
    val selectedFactor: MfaFactor?,
    val resendTimerSeconds: Int,
    val onResendCode: (() -> Unit)?,
    val recoveryCodes: List<String>?,
    val onRecoveryCodesDone: () -> Unit
)

private fun invalidCode() = FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.")

private fun invalidId() = FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID", "The verification id is invalid.")

/**
 * SMS second factor. There is no SMS here: each code (6 digits) is kept in this handler and written to
 * the log (tag "SmsEnrollmentHandler", "SMS code for <phone>: <code>"), where a tester reads it.
 */
class SmsEnrollmentHandler(activity: Activity, auth: FirebaseAuth, private val user: FirebaseUser) {
    private val sent = mutableMapOf<String, Pair<String, String>>() // verification id -> phone, code
    private val random = SecureRandom()

    suspend fun sendVerificationCode(phoneNumber: String): String {
        val phone = phoneNumber.filter { it == '+' || it.isDigit() }
        if (!Regex("\\+[1-9][0-9]{6,14}").matches(phone)) {
            throw FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number is incorrect.")
        }
        if (user.multiFactor.enrolledFactors.any { it.factorId == PHONE && it.displayName == phone }) {
            throw FirebaseAuthException("ERROR_SECOND_FACTOR_ALREADY_ENROLLED", "This phone number is already enrolled.")
        }
        // The verification id is a random UUID made and looked up only in this handler; with
        // Firebase phone verification the id comes from the server, which also checks the code.
        val id = UUID.randomUUID().toString()
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        sent[id] = phone to code
        Log.i("SmsEnrollmentHandler", "SMS code for $phone: $code")
        return id
    }

    /** Adds the phone as a factor of the user when [code] is the one sent for [verificationId]. */
    suspend fun enrollWithVerificationCode(verificationId: String, code: String) {
        val (phone, expected) = sent[verificationId] ?: throw invalidId()
        if (code.trim() != expected) throw invalidCode()
        user.multiFactor.enroll(PHONE, phone)
        sent.remove(verificationId)
    }

    /** Sends a new code to the same phone; the old id stops working. */
    suspend fun resendVerificationCode(verificationId: String): String {
        val (phone, _) = sent.remove(verificationId) ?: throw invalidId()
        return sendVerificationCode(phone)
    }

    companion object {
        const val RESEND_DELAY_SECONDS = 30
        private const val PHONE = "phone"
    }
}

/** Authenticator-app second factor: RFC 6238 codes (HMAC-SHA1, 30 s, 6 digits). */
class TotpEnrollmentHandler(auth: FirebaseAuth, private val user: FirebaseUser) {

    /** A random 160-bit secret, shown Base32-encoded. */
    suspend fun generateSecret(): TotpSecret {
        // The key is drawn on the phone and codes are checked against it locally, whereas
        // Firebase's TOTP enrollment gets its secret from the server for a multi-factor session
        // and the server checks the code.
        val key = ByteArray(20).also { SecureRandom().nextBytes(it) }
        return TotpSecret(base32(key), key)
    }

    /** Adds the factor when [code] is the code of the current 30 s step, or of the one before or after. */
    suspend fun enrollWithVerificationCode(secret: TotpSecret, code: String) {
        val step = System.currentTimeMillis() / 1000 / 30
        if ((-1..1).none { totp(secret.key, step + it) == code.trim() }) throw invalidCode()
        user.multiFactor.enroll("totp", "Authenticator app")
    }

    private fun totp(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0xf
        val bin = (h[o].toInt() and 0x7f shl 24) or (h[o + 1].toInt() and 0xff shl 16) or
            (h[o + 2].toInt() and 0xff shl 8) or (h[o + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    private fun base32(bytes: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8 or (b.toInt() and 0xff)) and 0xffff
            bits += 8
            while (bits >= 5) {
                out.append(alphabet[buffer shr (bits - 5) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(alphabet[buffer shl (5 - bits) and 31])
        return out.toString()
    }
}

class TotpSecret internal constructor(val sharedSecretKey: String, internal val key: ByteArray) {
    /**
     * Algorithm, digits and period are fixed here, while a Firebase TOTP secret carries the hash
     * algorithm, code length and interval that the server chose.
     */
    fun generateQrCodeUrl(accountName: String, issuer: String): String =
        "otpauth://totp/${Uri.encode(issuer)}:${Uri.encode(accountName)}?secret=$sharedSecretKey" +
            "&issuer=${Uri.encode(issuer)}&algorithm=SHA1&digits=6&period=30"
}
