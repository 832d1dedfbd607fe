// Stand-in for FirebaseUI Auth's Compose API (com.firebaseui:firebase-ui-auth 10, not served): country list.
package com.firebase.ui.auth.util

import com.firebase.ui.auth.data.CountryData
import java.util.Locale

object CountryUtils {
    val countries: List<CountryData> = ("US,1,United States;CA,1,Canada;GB,44,United Kingdom;DE,49,Germany;" +
        "FR,33,France;ES,34,Spain;IT,39,Italy;NL,31,Netherlands;SE,46,Sweden;PL,48,Poland;TR,90,Turkey;" +
        "RU,7,Russia;IN,91,India;CN,86,China;JP,81,Japan;KR,82,South Korea;VN,84,Vietnam;TH,66,Thailand;" +
        "ID,62,Indonesia;PH,63,Philippines;MY,60,Malaysia;SG,65,Singapore;AU,61,Australia;NZ,64,New Zealand;" +
        "BR,55,Brazil;MX,52,Mexico;AR,54,Argentina;ZA,27,South Africa;EG,20,Egypt;NG,234,Nigeria;" +
        "SA,966,Saudi Arabia;AE,971,United Arab Emirates").split(';').map {
        val (code, dial, name) = it.split(',')
        CountryData(name, "+$dial", code)
    }

    /** The country of the default locale, else the first of [countries]. */
    val defaultCountry: CountryData
        get() = countries.firstOrNull { it.countryCode == Locale.getDefault().country } ?: countries[0]
}
