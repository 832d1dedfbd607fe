// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth 21.6.0), which
// keeps the account that Google Play services signed in. Here the account is the one chosen in the
// stand-in picker (internal.SignInHubActivity), read back from its SharedPreferences on every call.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = SignInHubActivity.signedInEmail(context);
        if (email == null) return null;
        Account account = new Account(email, "com.google");
        List<Scope> scopes = new ArrayList<>();
        for (String s : SignInHubActivity.grantedScopes(context)) scopes.add(new Scope(s));
        if (scopes.isEmpty()) return GoogleSignInAccount.fromAccount(account);
        return GoogleSignInAccount.fromAccountAndScopes(account, scopes.get(0),
                scopes.subList(1, scopes.size()).toArray(new Scope[0]));
    }
}
