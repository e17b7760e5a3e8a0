// Stand-in for the Facebook SDK's Profile: the current profile is only one a caller has set with setCurrentProfile; changes go to the started ProfileTrackers.
package com.facebook;

public class Profile {
    private static volatile Profile current;
    private final String id, firstName, lastName, name;

    public Profile(String id, String firstName, String lastName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            ProfileTracker.notifyTrackers(old, profile);
        }
    }
}
