/*
 * Signs in with Google Sign-In when a server client id is set, and falls back to the base browser
 * login when it is not. The flow signs out of any cached Google account, then starts the sign-in
 * activity on the calling activity, registering this object as its result callback. The returned
 * server auth code is posted as a "code" form field to the token URL through postTokenRequest. The
 * source passed at the start is kept in pendingSource until the result arrives, and each failure
 * path sends a failed FINISHED broadcast.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleAuthProvider extends AuthProvider implements BaseActivity.ActivityResultCallback {
    /**
     * Request code that ties the activity result back to this sign-in.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Source given to openBrowserLogin, kept until the activity result arrives and then used as
     * the token URL's referer.
     */
    private String pendingSource = null;

    private boolean isConfigured() {
        return StringUtils.isNotEmpty(this.serverClientId);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The server auth code, not an ID token, is what gets exchanged, sent as
            // "code=<value>".
            String postBody = String.format("%s=%s", "code", account.getServerAuthCode());
            postTokenRequest(postBody, pendingSource);
        } catch (ApiException e) {
            String guidance = "";
            // The developer error is treated in the log message as a configuration problem.
            if (e.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
                guidance = "The keystore hash is likely missing or misconfigured in GCP";
            }
            Log.e("GoogleAuthProvider",
                    String.format("signInResult:failed, message: \"%s\", code: %d, guidance: %s, references: %s and %s",
                            e.getLocalizedMessage(),
                            e.getStatusCode(),
                            guidance,
                            "https://developers.google.com/android/reference/com/google/android/gms/common/api/CommonStatusCodes.html",
                            "https://developers.google.com/android/reference/com/google/android/gms/auth/api/signin/GoogleSignInStatusCodes"));
            Context c = TheChurchApp.getAppContext();
            if (c != null) {
                String userMessage = "Unable to login with Google. Error code: %s";
                // The user sees the numeric status code, for example "Unable to login with Google.
                // Error code: 10".
                Toast.makeText(c, String.format(userMessage, e.getStatusCode()), Toast.LENGTH_LONG).show();
            }
            notifyFinished(false);
        } catch (Exception e) {
            Log.e("GoogleAuthProvider", "signInResult:failed, message:" + e.getLocalizedMessage());
            Context c = TheChurchApp.getAppContext();
            if (c != null) {
                String userMessage = "Unable to login with Google";
                Toast.makeText(c, String.format(userMessage), Toast.LENGTH_LONG).show();
            }
            notifyFinished(false);
        }
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, but they still clear pendingSource below.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        pendingSource = null;
        // Returns false whatever the request code.
        return false;
    }

    @Override
    public void openBrowserLogin(Context context, String source) {
        if (!isConfigured()) {
            super.openBrowserLogin(context, source);
            return;
        }

        // A result-returning activity is needed to start the sign-in intent; any other context
        // ends the flow as failed.
        if (!(context instanceof AppCompatActivity)) {
            notifyFinished(false);
            return;
        }

        this.pendingSource = source;
        // Requesting a server auth code for serverClientId is what lets the backend carry out the
        // token exchange.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(this.serverClientId)
                .build();

        // The cast can fail even for an AppCompatActivity. In that case the flow is cancelled so
        // the global lock is released.
        try {
            ((BaseActivity)context).setResultCallback(this);
        } catch (Exception e) {
            // Clearing the pending source and sending FINISHED undoes the state set above, so no
            // stale source or lock is left behind.
            pendingSource = null;
            Log.d("GoogleAuthProvider",  e.getLocalizedMessage());
            notifyFinished(false);
            return;
        }

        // Build a GoogleSignInClient with the options specified by gso.
        final GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        // Signing out first drops any cached account before the sign-in intent is launched.
        Task<Void> task = mGoogleSignInClient.signOut();
        task.addOnCompleteListener(new OnCompleteListener<Void>()  {

            // The sign-in activity starts only after sign-out completes, whatever its outcome, and
            // its result comes back through handleResult.
            @Override
             public void onComplete(Task<Void> task) {
                ((AppCompatActivity)context).startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }
}
