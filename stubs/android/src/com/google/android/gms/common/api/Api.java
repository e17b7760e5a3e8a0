// Stand-in for Google Play services' Api: names an API added to a GoogleApiClient and whether it needs a signed-in Google account.
package com.google.android.gms.common.api;

public final class Api {
    final String name;
    final boolean needsAccount;

    public Api(String name, boolean needsAccount) {
        this.name = name;
        this.needsAccount = needsAccount;
    }
}
