// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): images.
package com.firebase.ui.auth.configuration.theme

import androidx.annotation.DrawableRes

sealed class AuthUIAsset {
    class Resource(@DrawableRes val resId: Int) : AuthUIAsset()
}
