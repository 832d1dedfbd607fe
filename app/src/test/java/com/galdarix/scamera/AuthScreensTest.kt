/*
 * Exercises the email and multi-factor enrollment screens inside a bare ComponentActivity. Most
 * steps drive the screens by test tag through the Compose helper; one test instead uses the
 * content state the email screen hands to a custom content slot. Screen callbacks append to
 * signedIn and errors or bump completed, and the tests wait on those. Mail links and SMS codes are
 * read back from the newest log line of a tag, and TOTP codes are computed here from the secret
 * the screen shows.
 */
package com.galdarix.scamera

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.firebase.ui.auth.FirebaseAuthUI
import com.firebase.ui.auth.configuration.MfaConfiguration
import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.configuration.authUIConfiguration
import com.firebase.ui.auth.ui.screens.MfaEnrollmentScreen
import com.firebase.ui.auth.ui.screens.email.EmailAuthContentState
import com.firebase.ui.auth.ui.screens.email.EmailAuthScreen
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** EmailAuthScreen and MfaEnrollmentScreen, hosted as an app screen would host them. */
class AuthScreensTest : AppTest() {
    /**
     * Shared across tests in this class instance; the callbacks below fill the two lists, and
     * waits poll their sizes.
     */
    private val auth = FirebaseAuth.getInstance()
    private val signedIn = mutableListOf<AuthResult>()
    private val errors = mutableListOf<Exception>()

    /**
     * The activity is set up first and only then given its content, so composition starts on a
     * created, resumed host.
     */
    private fun host(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { it.setContent(content = content) }

    /**
     * link is called inside the composable, so a lambda that reads snapshot state feeds a changed
     * link in on the next recomposition.
     */
    private fun emailScreen(link: () -> String? = { null }, content: @Composable ((EmailAuthContentState) -> Unit)? = null) = host {
        val config = authUIConfiguration { context = app; providers { provider(AuthProvider.Email(emailLinkSignInEnabled = true)) } }
        EmailAuthScreen(app, config, FirebaseAuthUI.getInstance(), emailLinkFromDifferentDevice = link(),
            onSuccess = { signedIn += it }, onError = { errors += it }, onCancel = {}, content = content)
    }

    /**
     * Message of the newest log entry for the tag; it throws if the tag has none, so each caller
     * first waits for the log to exist.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    @Test
    fun emailScreenSignsUpSignsInAndSendsAReset() {
        val screen = emailScreen()
        Compose.click(screen, "go_sign_up")
        mapOf("display_name" to "Ivy", "email" to "ivy@example.com", "password" to "secret1", "confirm_password" to "secret1")
            .forEach { (tag, text) -> Compose.type(screen, tag, text) }
        Compose.click(screen, "sign_up")
        AppTest.waitFor("signed up") { signedIn.size == 1 }
        assertEquals("Ivy", auth.currentUser!!.displayName)
        // Signing out makes the next step a real sign-in instead of reusing the session left by
        // sign-up.
        auth.signOut()

        Compose.click(screen, "go_sign_in")
        Compose.type(screen, "email", "ivy@example.com")
        Compose.type(screen, "password", "secret1")
        Compose.click(screen, "sign_in")
        AppTest.waitFor("signed in") { signedIn.size == 2 }
        assertEquals("ivy@example.com", auth.currentUser!!.email)

        Compose.click(screen, "go_reset_password")
        Compose.type(screen, "email", "ivy@example.com")
        Compose.click(screen, "send_reset")
        AppTest.waitFor("reset sent") { Compose.nodes(screen).any { it.config.getOrNull(SemanticsProperties.TestTag) == "reset_sent" } }
        // The reset mail is checked only as a log line naming the address and carrying a
        // resetPassword link.
        assertTrue(lastLog("FirebaseAuth").matches(Regex("Mail to ivy@example.com: .*mode=resetPassword.*")))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun emailScreenShowsAWrongPasswordAndSignsInByLink() {
        auth.createUserWithEmailAndPassword("jo@example.com", "secret1")
        auth.signOut()
        var state: EmailAuthContentState? = null
        // Snapshot state, so assigning it later recomposes the screen with a link as if opened on
        // a different device.
        var link by mutableStateOf<String?>(null)
        emailScreen({ link }) { state = it }
        AppTest.waitFor("screen") { state != null }
        state!!.onEmailChange("jo@example.com")
        state!!.onPasswordChange("wrong1")
        // Each wait lets the screen recompose with the typed value before the click reads it from
        // state.
        AppTest.waitFor("typed") { state!!.password == "wrong1" }
        state!!.onSignInClick()
        AppTest.waitFor("error") { state!!.error != null }
        assertEquals(1, errors.size)

        state!!.onGoToEmailLinkSignIn()
        state!!.onEmailChange("jo@example.com")
        AppTest.waitFor("typed") { state!!.email == "jo@example.com" }
        state!!.onSignInEmailLinkClick()
        AppTest.waitFor("link sent") { state!!.emailSignInLinkSent }
        // The logged message has the form "Mail to <email>: <link>", so the link is everything
        // after the first ": ".
        link = lastLog("FirebaseAuth").substringAfter(": ")
        // The address is entered again once the link is set, and the wait sees it in state before
        // the click.
        state!!.onEmailChange("jo@example.com")
        AppTest.waitFor("link screen") { state!!.email == "jo@example.com" }
        state!!.onSignInEmailLinkClick()
        AppTest.waitFor("signed in by link") { signedIn.size == 1 }
        assertEquals("jo@example.com", auth.currentUser!!.email)
    }

    /**
     * Counts onComplete calls across both enrollments in one test.
     */
    private var completed = 0

    /**
     * Deriving the email from the factor count keeps the two MFA tests on separate accounts, e.g.
     * two factors give the local part 2-mfa.
     */
    private fun mfaScreen(vararg factors: MfaFactor): ComponentActivity {
        auth.createUserWithEmailAndPassword("${factors.size}-mfa@example.com", "secret1")
        val user = auth.currentUser!!
        return host {
            MfaEnrollmentScreen(user, auth, MfaConfiguration(factors.toList(), generateRecoveryCodes = false),
                onComplete = { completed++ }, onError = { errors += it })
        }
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a Base32 secret, as an authenticator app computes it. */
    private fun totp(secret: String): String {
        // bits holds the Base32 input at five bits per character and n counts bits not yet
        // written; shifting past 64 bits only drops high bits already emitted, since at most 12
        // low bits are read again.
        var bits = 0L
        var n = 0
        val key = java.io.ByteArrayOutputStream()
        for (c in secret) {
            // indexOf maps 'A'..'Z' to 0..25 and '2'..'7' to 26..31; a character outside the
            // alphabet gives -1, which sets every bit.
            bits = (bits shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).toLong()
            n += 5
            // A byte is taken from the top of the pending bits whenever eight are available: eight
            // characters give 40 bits and so five key bytes.
            if (n >= 8) { n -= 8; key.write((bits shr n).toInt() and 0xff) }
        }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        // The moving factor is the count of 30-second steps since the epoch, written as an 8-byte
        // big-endian long.
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        // The low nibble of the last HMAC byte picks the offset, 0 to 15, of the four bytes to
        // read.
        val o = h.last().toInt() and 0xf
        // Masking the top bit keeps the big-endian int non-negative before the modulus.
        val bin = ByteBuffer.wrap(h, o, 4).int and 0x7fffffff
        // Keeps the last six decimal digits and left-pads with zeros, so 1234 becomes 001234.
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    private fun secretShown(screen: ComponentActivity): String {
        AppTest.waitFor("secret") { Compose.texts(screen).any { it.startsWith("otpauth://") } }
        // The secret is the value of the URI's secret parameter, up to the next & or to the end of
        // the text.
        return Compose.texts(screen).first { it.startsWith("otpauth://") }.substringAfter("secret=").substringBefore("&")
    }

    @Test
    fun mfaScreenEnrollsAnSmsAndATotpFactor() {
        val screen = mfaScreen(MfaFactor.Sms, MfaFactor.Totp)
        Compose.click(screen, "factor_Sms")
        Compose.type(screen, "phone", "5550123456")
        Compose.click(screen, "send_code")
        AppTest.waitFor("sms") { ShadowLog.getLogsForTag("SmsEnrollmentHandler").isNotEmpty() }
        // The code typed is the last six characters of the handler's newest log message.
        Compose.type(screen, "code", lastLog("SmsEnrollmentHandler").takeLast(6))
        Compose.click(screen, "verify")
        AppTest.waitFor("sms enrolled") { completed == 1 }

        // Two back presses return from the finished SMS enrollment to the factor choice.
        Compose.click(screen, "back")
        Compose.click(screen, "back")
        Compose.click(screen, "factor_Totp")
        val secret = secretShown(screen)
        Compose.click(screen, "continue")
        Compose.type(screen, "code", totp(secret))
        Compose.click(screen, "verify")
        AppTest.waitFor("totp enrolled") { completed == 2 }
        // Factors are listed in enrollment order, phone before totp.
        assertEquals(listOf("phone", "totp"), auth.currentUser!!.multiFactor.enrolledFactors.map { it.factorId })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun mfaScreenWithOneFactorStartsAtItsSetup() {
        // The secret appears without any factor click, so a single-factor screen opens straight at
        // TOTP setup.
        secretShown(mfaScreen(MfaFactor.Totp))
    }
}
