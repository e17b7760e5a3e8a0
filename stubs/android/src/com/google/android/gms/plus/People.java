// Stand-in for the Google+ people API: the current person is the signed-in Google account; the visible people are only those a caller has put in `visible`.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    public final List<Person> visible = new CopyOnWriteArrayList<>();

    People() {
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        GoogleSignInAccount a = Plus.account(client);
        if (a == null) {
            return null;
        }
        return new Person(a.getId(), a.getDisplayName(), a.getPhotoUrl() == null ? null : a.getPhotoUrl().toString());
    }

    /**
     * pageToken is ignored, unlike Google+, which pages with it; the answer is a copy of the
     * visible list made at call time, not people loaded from Google+.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        boolean signedIn = client.isConnected() && Plus.account(client) != null;
        final Status status = new Status(signedIn ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
        final PersonBuffer buffer = new PersonBuffer(signedIn ? new ArrayList<>(visible) : new ArrayList<Person>());
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public PersonBuffer getPersonBuffer() {
                return buffer;
            }
        });
    }
}
