// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
// (google-api-client-android 2.9.0), which asks Google Play services for OAuth tokens and talks to
// Google's servers. Here the token for an account is "drive-" + its email, and every request is sent to
// the stub server's Drive part: "https://www.googleapis.com/" is replaced by the app's server base URL
// (default SharedPreferences "server_url" if set, else the string resource server_url).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private static final String GOOGLE_APIS = "https://www.googleapis.com/";

    private final Context context;
    private Account selectedAccount;

    private GoogleAccountCredential(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The token does not depend on the scopes here: the stub server takes any "drive-" token. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    public final GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    public String getToken() throws IOException, GoogleAuthException {
        if (selectedAccount == null) throw new GoogleAuthException("No account selected");
        return "drive-" + selectedAccount.name;
    }

    @Override
    public void initialize(HttpRequest request) {
        // The URL is set after the initializer runs, so it is rewritten when the request executes.
        request.setInterceptor(r -> {
            String url = r.getUrl().build();
            if (url.startsWith(GOOGLE_APIS)) r.setUrl(new GenericUrl(serverUrl() + url.substring(GOOGLE_APIS.length())));
            try {
                r.getHeaders().setAuthorization("Bearer " + getToken());
            } catch (GoogleAuthException e) {
                throw new GoogleAuthIOException(e);
            }
        });
    }

    private String serverUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        if (url == null || url.isEmpty()) {
            url = context.getString(context.getResources().getIdentifier("server_url", "string", context.getPackageName()));
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
