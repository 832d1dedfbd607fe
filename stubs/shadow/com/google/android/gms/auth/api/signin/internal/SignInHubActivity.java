// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (play-services-auth 21.6.0),
// the account picker that Google Play services shows for GoogleSignInClient.getSignInIntent(). This one
// lists the phone's "com.google" accounts (AccountManager) and has an email field for another account.
// The chosen email and the requested scopes are kept in SharedPreferences "google_signin_stub"; the
// result is RESULT_OK with the GoogleSignInAccount under "googleSignInAccount" (back: RESULT_CANCELED).
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_SCOPES = "scopes";
    private static final String PREFS = "google_signin_stub";

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose an account");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Account a : AccountManager.get(this).getAccountsByType("com.google")) {
            Button b = new Button(this);
            b.setText(a.name);
            b.setOnClickListener(v -> choose(a.name));
            layout.addView(b);
        }
        emailField = new EditText(this);
        emailField.setHint("Email");
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        layout.addView(emailField);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String email = emailField.getText().toString().trim();
            // Any text containing "@" is taken as the signed-in account, with no password and no
            // server check, unlike Google Play services, which signs in only an account that
            // Google authenticates.
            if (email.contains("@")) choose(email);
            else emailField.setError("Enter an email");
        });
        layout.addView(signIn);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void choose(String email) {
        prefs(this).edit().putString("email", email)
                .putStringSet("scopes", new HashSet<>(getIntent().getStringArrayListExtra(EXTRA_SCOPES))).commit();
        setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignIn.getLastSignedInAccount(this)));
        finish();
    }

    public static String signedInEmail(Context context) {
        return prefs(context).getString("email", null);
    }

    public static Set<String> grantedScopes(Context context) {
        return prefs(context).getStringSet("scopes", Collections.emptySet());
    }

    public static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
