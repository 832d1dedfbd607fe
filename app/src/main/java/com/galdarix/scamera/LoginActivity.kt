/*
 * Runs the app's sign-in flow: once the notification-permission check completes, a Firebase user
 * who is already signed in goes straight to requestLogin, and otherwise a FirebaseUI Google
 * sign-in screen is composed. requestLogin fetches the messaging token, then sendLogin gets a
 * refreshed ID token and posts a login request to the server. handle(ResponseLogin?) stores the
 * returned session values and opens the main screen. Two Compose state flags, showFirebaseAuth and
 * isComposeLoading, decide what is drawn, and isDestroy together with isFinishing keeps late
 * asynchronous callbacks from acting on a dead activity.
 */
package com.galdarix.scamera

import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import cn.pedant.SweetAlert.SweetDialog
import com.galdarix.scamera.model.User
import com.galdarix.scamera.network.ServerHelper
import com.galdarix.scamera.protocol.FCMProtocol
import com.galdarix.scamera.protocol.RequestLogin
import com.galdarix.scamera.protocol.ResponseCode
import com.galdarix.scamera.protocol.ResponseLogin
import com.galdarix.scamera.util.Const
import com.galdarix.scamera.util.DeviceUtil
import com.galdarix.scamera.util.HelperUtil
import com.galdarix.scamera.util.NavigationHelper
import com.firebase.ui.auth.FirebaseAuthUI
import com.firebase.ui.auth.configuration.authUIConfiguration
import com.firebase.ui.auth.configuration.auth_provider.AuthProvider
import com.firebase.ui.auth.configuration.theme.AuthUIAsset
import com.firebase.ui.auth.ui.screens.FirebaseAuthScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging

class LoginActivity : BaseActivity() {

    /**
     * Set true in onDestroy; the task callbacks and both handle overrides check it so they do
     * nothing once the activity is torn down.
     */
    private var isDestroy = false
    /**
     * Compose state that is true while a login is in flight and draws a centered spinner; every
     * error path and every server reply clear it.
     */
    private var isComposeLoading = mutableStateOf(false)
    /**
     * When true the sign-in screen is composed; it is set true when there is no current user or
     * after an error dialog is confirmed, and false as soon as sign-in reports back.
     */
    var showFirebaseAuth = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isDestroy = false

        setContent {
            val context = LocalContext.current
            MaterialTheme(colorScheme = darkColorScheme(background = Color.Black, surface = Color.Black)) {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart, ) {
                        if(showFirebaseAuth.value){
                            // remember keeps one configuration while the sign-in branch stays
                            // composed; hiding the branch drops it, so it is rebuilt each time the
                            // screen is shown again.
                            val configuration = remember {
                                authUIConfiguration {
                                    this.context = applicationContext
                                    logo = AuthUIAsset.Resource(R.drawable.ic_launcher_foreground)
                                    tosUrl = "https://company.example/terms"
                                    privacyPolicyUrl = "https://company.example/privacy"

                                    providers {
                                        provider(
                                            AuthProvider.Google(
                                                scopes = listOf(),
                                                serverClientId = getString(R.string.default_web_client_id) // Using the web client ID from res/values/strings.xml
                                            )
                                        )
                                    }
                                }
                            }

                            // Inside the sign-in screen, links and activity launches go through
                            // these wrappers, so a device with no browser gets a toast instead of
                            // an exception; safeContext is rebuilt if the context changes.
                            val uriHandler = remember { SafeUriHandler(context) }
                            val safeContext = remember(context) { SafeBrowserContext(context) }

                            CompositionLocalProvider(LocalUriHandler provides uriHandler, LocalContext provides safeContext) {
                                // Arguments are positional: the first lambda hides the screen and
                                // starts the server login, the second does nothing, and the third
                                // closes the activity.
                                FirebaseAuthScreen(
                                    configuration,
                                    { _ ->
                                        showFirebaseAuth.value = false
                                        val currentUser = FirebaseAuth.getInstance().currentUser
                                        // With no signed-in user the screen stays hidden and no
                                        // request starts.
                                        if (currentUser != null) {
                                            requestLogin(currentUser)
                                        }
                                    },
                                    { },
                                    {
                                        finish()
                                    },
                                    Modifier.fillMaxSize(),
                                    FirebaseAuthUI.getInstance()
                                ) { _, _ ->
                                    LaunchedEffect(Unit) {
                                        // LaunchedEffect(Unit) runs once per entry into
                                        // composition, and hiding the branch here removes this
                                        // content, so the block cannot repeat.
                                        showFirebaseAuth.value = false
                                        val currentUser = FirebaseAuth.getInstance().currentUser
                                        if (currentUser != null) {
                                            requestLogin(currentUser)
                                        }
                                    }
                                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                        CircularProgressIndicator(color = Color.White)
                                    }
                                }
                            }
                        }
                        // Composed after the sign-in branch in the same Box, so this spinner draws
                        // on top of it.
                        if (isComposeLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = Color.White
                            )
                        }
                    }
                }
            }
        }

        // Runs after setContent so the UI exists before deciding; an existing Firebase session
        // skips the sign-in screen entirely.
        permissionHelper.checkNotificationPermission {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser != null) {
                requestLogin(currentUser)
            } else {
                showFirebaseAuth.value = true
            }
        }

        App.getApp().fetchNativeAd()
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations turns off the transition when the activity leaves the
        // foreground.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Set before super.onDestroy so any callback arriving afterwards sees the flag.
        isDestroy = true
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    fun requestLogin(user: FirebaseUser) {
        // The spinner goes on before the asynchronous token fetch; sendLogin or the handle
        // overrides turn it off.
        isComposeLoading.value = true
        // On failure both listeners run: the complete listener (behind the destroy guard) shows
        // the error dialog, and the failure listener clears the spinner unconditionally.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!isDestroy && !isFinishing) {
                if (task.isSuccessful) {
                    val firebaseToken = task.result
                    sendLogin(user, firebaseToken)
                } else {
                    task.exception?.printStackTrace()
                    // Shown as a sign-in error, whose dialog reopens the sign-in screen for a retry.
                    handle(FCMProtocol.ACTION_ERROR, task.exception?.message ?: "Unknown error")
                }
            }
        }.addOnFailureListener { ex ->
            isComposeLoading.value = false
            ex.printStackTrace()
        }
    }

    private fun sendLogin(user: FirebaseUser, firebaseToken: String) {
        // Passing true forces a refresh, so the server receives a fresh ID token rather than a
        // cached one.
        user.getIdToken(true).addOnCompleteListener { task ->
            if (!isDestroy && !isFinishing) {
                if (task.isSuccessful) {
                    // A missing token becomes an empty string and is still sent.
                    val token = task.result?.token ?: ""
                    // The messaging token is saved locally as well as sent in the request as
                    // firebaseId.
                    HelperUtil.setFirebaseId(firebaseToken)

                    val loginReq = RequestLogin()
                    loginReq.token = token
                    loginReq.deviceId = DeviceUtil.getDeviceId()
                    loginReq.firebaseId = firebaseToken
                    loginReq.osVersion = Build.VERSION.SDK_INT
                    loginReq.versionCode = 40
                    loginReq.model = DeviceUtil.getDeviceName()
                    loginReq.version = "1.1.7"
                    // No reply is read here; the spinner stays on until one of the handle
                    // overrides clears it.
                    ServerHelper.getInstance().callWithoutSignal("user/login", loginReq)
                } else {
                    // Unlike a messaging-token failure, confirming this dialog closes the activity
                    // instead of reopening sign-in.
                    isComposeLoading.value = false
                    val dialog = SweetDialog(this, SweetDialog.ERROR_TYPE)
                    dialog.setTitleText(getString(R.string.notice_title))
                    dialog.setContentText(task.exception?.message ?: "Unknown error")
                    dialog.setCancelable(false)
                    dialog.showCancelButton(false)
                    dialog.setCanceledOnTouchOutside(false)
                    // With cancelling, outside taps and the cancel button all disabled, confirm is
                    // the only way to dismiss it.
                    dialog.setConfirmClickListener { d ->
                        finish()
                        d.dismiss()
                    }
                    dialog.show()
                }
            }
        }
    }

    override fun handle(response: ResponseLogin?) {
        // Cleared first, so the spinner stops even when the activity is destroyed or the response
        // is null.
        isComposeLoading.value = false
        if (!isDestroy && response != null) {
            // The integer result is compared with the enum's ordinal, so it depends on Success
            // keeping its position in ResponseCode.
            if (response.result == ResponseCode.Success.ordinal) {
                Const.USE_SIGNAL = response.useSignal
                // OBJECT_MOVE from the launching intent is copied into the main screen's bundle so
                // that target survives the hop.
                val bundle = User.toBundle(response.userInfo)
                getIntent()?.let { intent ->
                    if (intent.hasExtra(FCMProtocol.OBJECT_MOVE)) {
                        bundle.putString(
                            FCMProtocol.OBJECT_MOVE,
                            intent.getStringExtra(FCMProtocol.OBJECT_MOVE)
                        )
                    }
                    MyFirebaseMessagingService.handleData(this, intent)
                }
                HelperUtil.set(Const.USERID, response.userInfo.userId)
                HelperUtil.set(Const.TOKEN, response.userInfo.token)
                // A missing TURN or signal config is stored as an empty string.
                HelperUtil.set(
                    Const.TURN_CONFIG,
                    response.userInfo.turnConf?.toJson() ?: ""
                )
                HelperUtil.set(
                    Const.SIGNAL_CONFIG,
                    response.userInfo.signalConf?.toJson() ?: ""
                )
                // response.key is Base64 text; the decoded bytes are what gets stored.
                HelperUtil.set(Const.KEY, Base64.decode(response.key, Base64.DEFAULT))
                HelperUtil.setPremium(response.userInfo.isPremium)
                NavigationHelper.openMainActivity(applicationContext, bundle)
                // Finishing after the launch keeps this screen off the back stack.
                finish()
            } else {
                val dialog = SweetDialog(this, SweetDialog.ERROR_TYPE)
                dialog.setTitleText(getString(R.string.notice_title))
                // The dialog shows the raw numeric result code.
                dialog.setContentText(response.result.toString())
                dialog.setCancelable(false)
                dialog.showCancelButton(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setConfirmClickListener { d ->
                    finish()
                    d.dismiss()
                }
                dialog.show()
            }
        }
    }

    override fun handle(action: String, result: String) {
        if (!isDestroy) {
            // Only the two error actions are acted on; any other action is ignored.
            if (action == FCMProtocol.ACTION_NET_ERROR || action == FCMProtocol.ACTION_ERROR) {
                isComposeLoading.value = false
                val dialog = SweetDialog(this, SweetDialog.ERROR_TYPE)
                dialog.setTitleText(getString(R.string.notice_title))
                dialog.setContentText(result)
                dialog.setCancelable(false)
                dialog.showCancelButton(false)
                dialog.setCanceledOnTouchOutside(false)
                // This is the only error dialog whose confirm keeps the activity open.
                dialog.setConfirmClickListener { d ->
                    showFirebaseAuth.value = true
                    d.dismiss()
                }
                dialog.show()
            }
        }
    }

}
