// Stand-in for the Facebook SDK's GraphRequest: /me answers, on the main thread, from the current Profile (id, name, first_name, last_name) when the token is the current one, else with null.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * The Facebook SDK's executeAsync sends the request to the Graph API in the background and
     * returns a GraphRequestAsyncTask. This one returns nothing and never contacts a server.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                Profile profile = Profile.getCurrentProfile();
                if (token != null && token == AccessToken.getCurrentAccessToken() && profile != null) {
                    try {
                        me = new JSONObject().put("id", profile.getId()).put("name", profile.getName())
                                .put("first_name", profile.getFirstName()).put("last_name", profile.getLastName());
                    } catch (JSONException e) {
                        me = null;
                    }
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
