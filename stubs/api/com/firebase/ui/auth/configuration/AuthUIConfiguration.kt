// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): configuration DSL.
package com.firebase.ui.auth.configuration

import android.content.Context
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.configuration.theme.AuthUIAsset
import com.google.firebase.auth.ActionCodeSettings

class AuthUIConfiguration internal constructor(
    val providers: List<AuthProvider>,
    val logo: AuthUIAsset?,
    val tosUrl: String?,
    val privacyPolicyUrl: String?,
    val passwordResetActionCodeSettings: ActionCodeSettings?
)

/**
 * Builder of [authUIConfiguration]. It has no getString, so the caller's own is used inside the block. The
 * stand-in's screens have fixed English texts, so nothing reads [context].
 */
class AuthUIConfigurationBuilder internal constructor() {
    var context: Context? = null
    var logo: AuthUIAsset? = null
    var tosUrl: String? = null
    var privacyPolicyUrl: String? = null
    var passwordResetActionCodeSettings: ActionCodeSettings? = null
    private val providerList = AuthProvidersBuilder()

    fun providers(block: AuthProvidersBuilder.() -> Unit) = providerList.block()

    internal fun build() =
        AuthUIConfiguration(providerList.list.toList(), logo, tosUrl, privacyPolicyUrl, passwordResetActionCodeSettings)
}

class AuthProvidersBuilder internal constructor() {
    internal val list = mutableListOf<AuthProvider>()

    fun provider(provider: AuthProvider) {
        list += provider
    }
}

fun authUIConfiguration(block: AuthUIConfigurationBuilder.() -> Unit): AuthUIConfiguration =
    AuthUIConfigurationBuilder().apply(block).build()

enum class MfaFactor { Sms, Totp }

class MfaConfiguration(
    val allowedFactors: List<MfaFactor> = listOf(MfaFactor.Sms, MfaFactor.Totp),
    val requireEnrollment: Boolean = false,
    val generateRecoveryCodes: Boolean = true
)
