// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth 21.6.0), whose
// sign-in and sign-out go through Google Play services. The sign-in intent opens the stand-in account
// picker (internal.SignInHubActivity) with the requested scopes; signOut forgets the chosen account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope s : options.getScopes()) scopes.add(s.getScopeUri());
        return new Intent(context, SignInHubActivity.class)
                .setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, scopes);
    }

    public Task<Void> signOut() {
        SignInHubActivity.signOut(context);
        return Tasks.forResult(null);
    }
}
