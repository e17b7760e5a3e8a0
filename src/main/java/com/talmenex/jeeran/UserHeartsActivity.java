package com.talmenex.jeeran;

/**
 * The places a user has hearted: the user's places list, filled from User/getHeartedPlaces.
 */
public class UserHeartsActivity extends UserPlacesActivity {

    public UserHeartsActivity() {
        method = "User/getHeartedPlaces";
    }

    @Override
    protected String getScreenName() {
        return "User Hearts Screen";
    }
}
