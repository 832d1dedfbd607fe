// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): a country.
package com.firebase.ui.auth.data

/** [dialCode] starts with "+", [countryCode] is ISO 3166 alpha-2. */
data class CountryData(val name: String, val dialCode: String, val countryCode: String)
