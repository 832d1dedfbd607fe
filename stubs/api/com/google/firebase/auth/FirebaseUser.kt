// Stand-in for com.google.firebase:firebase-auth (not served): the signed-in user and its second factors.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(json: JSONObject) {
    val uid: String = json.getString("uid")
    val email: String? = json.optString("email").ifEmpty { null }
    val displayName: String? = json.optString("name").ifEmpty { null }
    /** Users sign in by email here, so there is no phone number. */
    val phoneNumber: String? = null
    private val provider = json.optString("provider")
    val multiFactor = MultiFactor(uid)

    /** "stub." + Base64url (no padding) of {"uid","email","name","provider"}: the stub server reads it. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject().put("uid", uid).put("email", email ?: "").put("name", displayName ?: "")
            .put("provider", provider)
        val token = "stub." + Base64.encodeToString(claims.toString().toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return Tasks.forResult(GetTokenResult(token, mapOf<String, Any>("sub" to uid)))
    }
}

/** Second factors, read from and written to the account each time. */
class MultiFactor internal constructor(private val uid: String) {

    val enrolledFactors: List<MultiFactorInfo>
        get() {
            val factors = FirebaseAuth.account(uid)?.optJSONArray("factors") ?: return emptyList()
            return List(factors.length()) {
                val f = factors.getJSONObject(it)
                MultiFactorInfo(f.getString("uid"), f.optString("name").ifEmpty { null }, f.getString("factorId"))
            }
        }

    fun unenroll(factorInfo: MultiFactorInfo): Task<Void> = FirebaseAuth.voidTask {
        val json = FirebaseAuth.existingAccount(uid)
        val factors = json.getJSONArray("factors")
        val i = (0 until factors.length()).firstOrNull { factors.getJSONObject(it).getString("uid") == factorInfo.uid }
            ?: throw FirebaseAuthException("ERROR_MULTI_FACTOR_INFO_NOT_FOUND", "The factor is not enrolled.")
        factors.remove(i)
        FirebaseAuth.save(json)
    }

    /** Adds a factor ("phone" or "totp") to the account. */
    internal fun enroll(factorId: String, displayName: String) {
        val json = FirebaseAuth.existingAccount(uid)
        json.getJSONArray("factors").put(JSONObject().put("uid", java.util.UUID.randomUUID().toString())
            .put("name", displayName).put("factorId", factorId))
        FirebaseAuth.save(json)
    }
}

class MultiFactorInfo internal constructor(val uid: String, val displayName: String?, val factorId: String)

/** The result of a sign-in. */
class AuthResult internal constructor(val user: FirebaseUser)

/** A credential of another provider; here a Google account named by its email. */
class AuthCredential internal constructor(val provider: String, internal val email: String)

/** Where mailed links point ([url] is the link's base). */
class ActionCodeSettings(val url: String)
