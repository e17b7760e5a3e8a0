// Stand-in for the Google+ account API: the signed-in Google account's e-mail; clearing forgets that account.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        GoogleSignInAccount account = Plus.account(client);
        return account == null ? null : account.getEmail();
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        GoogleSignIn.setLastSignedInAccount(null);
    }
}
