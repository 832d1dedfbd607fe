// Stand-in for com.google.firebase:firebase-auth (not served): accounts are kept on the phone.
package com.google.firebase.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Accounts live in the application's SharedPreferences "firebase_auth_stub": "current" holds the
 * signed-in uid, "user.<uid>" the account JSON {uid, email, name, provider, hash, factors}, and
 * "link.<email>" the last sign-in link "sent". Mailed links are written to the log, as there is no
 * mail. The uid is made from provider and email, so the same Google email is the
 * same user on every phone. The application Context is ActivityThread.currentApplication() (read by
 * reflection: it works on phones and under Robolectric, and follows each test's new Application),
 * else the default FirebaseApp's context when one is initialised.
 */
class FirebaseAuth private constructor() {

    val currentUser: FirebaseUser?
        get() = prefs().getString(CURRENT, null)?.let { account(it) }?.let { FirebaseUser(it) }

    /** The default FirebaseApp; made from the google-services values, or stand-in values without them. */
    val app: FirebaseApp
        get() {
            val context = appContext()
            return FirebaseApp.getApps(context).firstOrNull { it.isDefaultApp }
                ?: FirebaseApp.initializeApp(context)
                ?: FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                    .setApplicationId("1:0:android:0").setApiKey("stub").setProjectId("stub").build())
        }

    fun signOut() {
        prefs().edit().remove(CURRENT).apply()
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val uid = uidOf(PASSWORD, email)
        val json = existingAccount(uid)
        if (json.optString("hash") != hash(uid, password)) {
            throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
        signIn(json)
    }

    @JvmOverloads
    fun createUserWithEmailAndPassword(email: String, password: String, displayName: String? = null): Task<AuthResult> = task {
        checkEmail(email)
        if (password.length < 6) {
            throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        }
        val uid = uidOf(PASSWORD, email)
        if (account(uid) != null) {
            throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account.")
        }
        signIn(newAccount(uid, email, displayName, PASSWORD).put("hash", hash(uid, password)))
    }

    /** Google accounts: the credential carries the account's email. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        checkEmail(credential.email)
        val uid = uidOf(credential.provider, credential.email)
        signIn(account(uid) ?: newAccount(uid, credential.email,
            credential.email.substringBefore('@'), credential.provider))
    }

    fun sendSignInLinkToEmail(email: String, actionCodeSettings: ActionCodeSettings?): Task<Void> = voidTask {
        checkEmail(email)
        prefs().edit().putString(linkKey(email), mail("signIn", email, actionCodeSettings)).apply()
    }

    /** Completes only with the link last sent to [email]; the link works once. */
    fun signInWithEmailLink(email: String, emailLink: String): Task<AuthResult> = task {
        val key = linkKey(email)
        if (emailLink.isEmpty() || prefs().getString(key, null) != emailLink) {
            throw FirebaseAuthException("ERROR_INVALID_ACTION_CODE",
                "The sign-in link is invalid, expired or already used.")
        }
        prefs().edit().remove(key).apply()
        val uid = uidOf(PASSWORD, email)
        signIn(account(uid) ?: newAccount(uid, email, null, PASSWORD))
    }

    fun sendPasswordResetEmail(email: String, actionCodeSettings: ActionCodeSettings?): Task<Void> = voidTask {
        checkEmail(email)
        existingAccount(uidOf(PASSWORD, email))
        mail("resetPassword", email, actionCodeSettings)
    }

    private fun linkKey(email: String) = "link." + email.trim().lowercase()

    /** Returns the link, written to the log as the mail. */
    private fun mail(mode: String, email: String, settings: ActionCodeSettings?): String {
        val link = (settings?.url ?: "https://${appContext().packageName}/__/auth/action") +
            "?mode=$mode&oobCode=${UUID.randomUUID()}&email=${Uri.encode(email.trim())}"
        Log.i(TAG, "Mail to ${email.trim()}: $link")
        return link
    }

    private fun signIn(json: JSONObject): AuthResult {
        save(json)
        prefs().edit().putString(CURRENT, json.getString("uid")).apply()
        return AuthResult(FirebaseUser(json))
    }

    private fun newAccount(uid: String, email: String, name: String?, provider: String) = JSONObject()
        .put("uid", uid).put("email", email.trim()).put("name", name ?: "").put("provider", provider)
        .put("factors", JSONArray())

    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email.trim())) {
            throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
    }

    private fun <T> task(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    companion object {
        internal fun voidTask(block: () -> Unit): Task<Void> = try {
            block()
            Tasks.forResult(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }

        private const val TAG = "FirebaseAuth"
        private const val CURRENT = "current"
        internal const val PASSWORD = "password"
        internal const val GOOGLE = "google.com"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        internal fun appContext(): Context {
            val app = try {
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
            } catch (e: ReflectiveOperationException) {
                null
            }
            return app ?: FirebaseApp.getInstance().applicationContext
        }

        private fun prefs(): SharedPreferences =
            appContext().getSharedPreferences("firebase_auth_stub", Context.MODE_PRIVATE)

        internal fun account(uid: String): JSONObject? = prefs().getString("user.$uid", null)?.let { JSONObject(it) }

        internal fun existingAccount(uid: String): JSONObject = account(uid)
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

        internal fun save(json: JSONObject) {
            prefs().edit().putString("user." + json.getString("uid"), json.toString()).apply()
        }

        private fun uidOf(provider: String, email: String) = sha256("$provider:${email.trim().lowercase()}").take(28)

        private fun hash(uid: String, password: String) = sha256("$uid:$password")

        private fun sha256(text: String) = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
