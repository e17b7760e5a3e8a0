// Stand-in for Google Sign-In's GoogleSignInAccount: an account that a caller has set with GoogleSignIn.setLastSignedInAccount.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * A plain holder whose four values are fixed when it is made.
 */
public class GoogleSignInAccount {
    private final String id, email, displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
