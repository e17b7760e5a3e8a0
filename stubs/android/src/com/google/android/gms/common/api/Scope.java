// Stand-in for Google Play services' Scope: the name of an access scope asked of a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Scope {
    final String name;

    public Scope(String name) {
        this.name = name;
    }
}
