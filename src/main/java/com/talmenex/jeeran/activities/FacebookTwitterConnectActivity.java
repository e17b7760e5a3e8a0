/*
 * Runs Facebook login for this activity. The Facebook SDK asks for read permissions, then a Graph
 * "me" request fetches the profile, which is saved under the pending preference keys. If a user id
 * is already known, the Facebook account is linked through User/addSocialConnection; otherwise
 * User/loginFacebook is called, with this activity and the name of the handler (onConnected or
 * gotUser) passed for the reply. On success, promotePending copies the pending values to the
 * confirmed keys and App.postLogin runs; on failure, a dialog or toast is shown.
 */
package com.talmenex.jeeran.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.JActivity;
import com.talmenex.jeeran.JUtils;
import com.talmenex.jeeran.R;
import com.talmenex.jeeran.SingupActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookTwitterConnectActivity extends JActivity {
    /**
     * Confirmed profile keys; only promotePending writes them in this class, and the signup branch
     * of gotUser reads them back.
     */
    public static final String PREF_FACEBOOK_ID = "com.talmenex.jeeran.filter.faceID";
    public static final String PREF_FACEBOOK_NAME = "com.talmenex.jeeran.filter.nameuserface";
    public static final String PREF_FACEBOOK_FIRSTNAME = "com.talmenex.jeeran.filter.firstnameuserface";
    public static final String PREF_FACEBOOK_LASTNAME = "com.talmenex.jeeran.filter.lastnameuserface";
    public static final String PREF_FACEBOOK_EMAIL = "com.talmenex.jeeran.filter.email";
    public static final String PREF_FACEBOOK_GENDER = "com.talmenex.jeeran.filter.gender";
    public static final String PREF_FACEBOOK_ACCESS_TOKEN = "com.talmenex.jeeran.filter.tokenface";

    /**
     * Pending keys hold the profile from the latest Graph reply until the server accepts it;
     * failed reads PENDING_ID to build the support email.
     */
    public static final String PREF_FACEBOOK_PENDING_ID = "facebook.pending.id";
    public static final String PREF_FACEBOOK_PENDING_NAME = "facebook.pending.username";
    public static final String PREF_FACEBOOK_PENDING_FIRSTNAME = "facebook.pending.firstname";
    public static final String PREF_FACEBOOK_PENDING_LASTNAME = "facebook.pending.lastname";
    public static final String PREF_FACEBOOK_PENDING_EMAIL = "facebook.pending.email";
    public static final String PREF_FACEBOOK_PENDING_GENDER = "facebook.pending.gender";
    public static final String PREF_FACEBOOK_PENDING_ACCESS_TOKEN = "facebook.pending.token";
    public static final String PREF_FACEBOOK_PENDING_W_PUBLISH = "facebook.pending.can_publish";
    public static final String PREF_FACEBOOK_W_PUBLISH = "com.talmenex.jeeran.filter.publish";
    /**
     * Receives the SDK's activity results through onActivityResult, so it has to be the same
     * manager the login callback was registered on.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_twitter_connect);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Created here as well as in login, so onActivityResult has a manager even when login
        // never ran.
        callbackManager = CallbackManager.Factory.create();
        Intent intent = getIntent();
        // The "facebook_login" extra starts the Facebook flow as soon as the activity opens.
        if (intent.hasExtra("facebook_login"))
            login();
    }

    public void login() {
        // start Facebook Login
        callbackManager = CallbackManager.Factory.create();
        List<String> permissions = Arrays.asList("public_profile", "user_friends", "email");
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestGraph(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both close the activity without a dialog.
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        finish();
                        App.debug("Facebook Error:" + exception.toString());

                    }
                });

        // Opens the Facebook login flow; its result comes back through onActivityResult and then
        // to the callback above.
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    private void requestGraph(final LoginResult loginResult) {

        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null profile object does nothing, so the activity stays open with no
                        // message.
                        if (object != null)
                            try {
                                String email;
                                if (object.has("email"))
                                    email = object.getString("email");
                                else
                                    email = object.getString("id") + "@facebook.com";
                                String first_name;
                                if (object.has("first_name"))
                                    first_name = object.getString("first_name");
                                else
                                    first_name = "";
                                String last_name;
                                if (object.has("last_name"))
                                    last_name = object.getString("last_name");
                                else
                                    last_name = "";
                                String gender;
                                if (object.has("gender"))
                                    gender = object.getString("gender");
                                else
                                    gender = "";
                                // Saved before the server call so that promotePending and the
                                // failure dialog can read these values when the reply comes back.
                                savePending(object.getString("id"), object.getString("name"),
                                        first_name, last_name, email, gender, loginResult.getAccessToken().getToken());
                                int user_id = App.getUserId();
                                // A positive user id links Facebook to that existing account;
                                // otherwise the Facebook token is used to log in or sign up.
                                if (user_id > 0) {
                                    addSocialConnection(object,user_id,loginResult);
                                } else {
                                    loginFacebook(object, email, loginResult);
                                }
                            } catch (Exception e) {
                                App.debug("Facebook Error:" + e.toString());
                            }
                    }
                });
        request.executeAsync();
    }

    /**
     * Sends the token, Facebook id and the possibly generated email; gotUser handles the reply.
     */
    private void loginFacebook(JSONObject object, String email, LoginResult loginResult) throws JSONException {
        App.api.call("User/loginFacebook", JUtils.hashMapBuilder(null, "FBtoken", loginResult.getAccessToken().getToken(),
                "fb_id", object.getString("id"),
                "email", email), this, "gotUser");
    }

    /**
     * Links the Facebook id and token to the given user; onConnected handles the reply.
     */
    private void addSocialConnection(JSONObject object, int user_id, LoginResult loginResult) throws JSONException {
        App.api.call("User/addSocialConnection", JUtils.hashMapBuilder(null, "user_id", String.valueOf(user_id),
                "facebook_id", object.getString("id"),
                "type", "facebook",
                "FBtoken", loginResult.getAccessToken().getToken()), this, "onConnected");
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Without this forwarding, the LoginManager callback registered in login never fires.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    public static void savePending(String id, String username, String firstname, String lastname, String email, String gender, String token) {
        // commit writes synchronously, so the pending values are stored before the API call that
        // follows in the Graph callback.
        App.pref.edit()
                .putString(PREF_FACEBOOK_PENDING_ID, id)
                .putString(PREF_FACEBOOK_PENDING_NAME, username)
                .putString(PREF_FACEBOOK_PENDING_FIRSTNAME, firstname)
                .putString(PREF_FACEBOOK_PENDING_LASTNAME, lastname)
                .putString(PREF_FACEBOOK_PENDING_EMAIL, email)
                .putString(PREF_FACEBOOK_PENDING_GENDER, gender)
                .putString(PREF_FACEBOOK_PENDING_ACCESS_TOKEN, token)
                .commit();
    }

    /**
     * Maps the link reply: a null reply or a missing errno (read as -1) gives the generic failure
     * dialog, 401 offers to contact support about merging accounts, and 0 or 402 count as success.
     */
    public void onConnected(JsonElement j) {
        if (j == null) {
            failed(R.string.login_failed);
            return;
        }
        // Gson's getAsJsonObject throws on a non-object reply instead of returning null.
        JsonObject res = j.getAsJsonObject();
        if (res == null) {
            failed(R.string.login_failed);
            return;
        }
        int errno = JUtils.jsonOptInt(res, "errno", -1);
        if (errno == 401) {
            failed(R.string.contact_support_for_merge);
            return;
        }
        if (errno == 0 || errno == 402) {
            // finish only schedules closing, so the promotion and the postLogin call below still
            // run.
            finish();
            promotePending();
            App.pref.edit().putString("last_login_method", "facebook")
                    .putBoolean("facebook_confirmed", true).commit();
            App.postLogin(true);
            return;
        }
        failed(R.string.login_failed);
    }

    @Override
    public void gotUser(JsonElement j) {
        // The activity closes whatever the outcome; the toast in the else branch is still shown.
        finish();
        String type = JUtils.jsonOptString(j, "registerType");
        App.debug("foo: " + j);
        // Only registerType "login" or "signup" counts as success; anything else, including a
        // missing field, shows the toast.
        if ("login".equals(type) || "signup".equals(type)) {
            promotePending();
            App.pref.edit()
                    .putString("last_login_method", "facebook")
                    .putBoolean("facebook_confirmed", true)
                    .putString("com.talmenex.jeeran.filter.userID", JUtils.jsonOptString(j, "user_id"))
                    .putString("user_img", JUtils.jsonOptString(j, "photo_uri"))
                    .putBoolean("com.talmenex.jeeran.filter.logged", true)
                    .commit();
            App.debug("logged now =" + App.pref.getBoolean("com.talmenex.jeeran.filter.logged", false));
            // For a new account, SingupActivity gets the Facebook profile from the confirmed keys,
            // which promotePending has just filled; "user_id" must be a JSON number here.
            if ("signup".equals(type)) {
                Intent i = new Intent(App.app, SingupActivity.class);
                i.putExtra("type", "facebook");
                i.putExtra("user_id", j.getAsJsonObject().get("user_id").getAsInt());
                i.putExtra("facebook_id", App.pref.getString(PREF_FACEBOOK_ID, ""));
                i.putExtra("firstname", App.pref.getString(PREF_FACEBOOK_FIRSTNAME, ""));
                i.putExtra("lastname", App.pref.getString(PREF_FACEBOOK_LASTNAME, ""));
                i.putExtra("email", App.pref.getString(PREF_FACEBOOK_EMAIL, ""));
                i.putExtra("gender", App.pref.getString(PREF_FACEBOOK_GENDER, ""));
                startActivity(i);
            }
            App.postLogin(true);
        } else
            Toast.makeText(this, "Could not login", Toast.LENGTH_SHORT).show();

    }

    /**
     * Every pending value overwrites its confirmed key, with unset strings written as "" and the
     * publish flag as false; the pending keys are left in place afterwards.
     */
    public static void promotePending() {
        String id = App.pref.getString(PREF_FACEBOOK_PENDING_ID, "");
        String username = App.pref.getString(PREF_FACEBOOK_PENDING_NAME, "");
        String firstname = App.pref.getString(PREF_FACEBOOK_PENDING_FIRSTNAME, "");
        String lastname = App.pref.getString(PREF_FACEBOOK_PENDING_LASTNAME, "");
        String email = App.pref.getString(PREF_FACEBOOK_PENDING_EMAIL, "");
        String gender = App.pref.getString(PREF_FACEBOOK_PENDING_GENDER, "");
        String token = App.pref.getString(PREF_FACEBOOK_PENDING_ACCESS_TOKEN, "");
        boolean got_publish = App.pref.getBoolean(PREF_FACEBOOK_PENDING_W_PUBLISH, false);
        App.pref.edit()
                .putString(PREF_FACEBOOK_ACCESS_TOKEN, token)
                .putString(PREF_FACEBOOK_ID, id)
                .putString(PREF_FACEBOOK_NAME, username)
                .putString(PREF_FACEBOOK_FIRSTNAME, firstname)
                .putString(PREF_FACEBOOK_LASTNAME, lastname)
                .putString(PREF_FACEBOOK_EMAIL, email)
                .putString(PREF_FACEBOOK_GENDER, gender)
                .putBoolean(PREF_FACEBOOK_W_PUBLISH, got_publish)
                .commit();
    }

    /**
     * A login_failed message gets a single Dismiss button; any other message, such as the merge
     * notice, gets Contact support and Cancel. Contact support opens an email that links the
     * pending Facebook profile and the current app user. Every button closes the activity.
     */
    public void failed(int rsc) {
        final Activity activity = this;
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    String facebook_id = App.pref.getString(PREF_FACEBOOK_PENDING_ID, "");
                    int user_id = App.getUserId();
                    App.email("support@app.example",
                            App.res.getString(R.string.merge_email_subject),
                            JUtils.template(App.res.getString(R.string.merge_email_body),
                                    JUtils.hashMapBuilder(null, "social", "http://facebook.com/profile.php?id=" + facebook_id,
                                            "jeeran", "http://app.example/u/" + user_id)),
                            App.res.getString(R.string.contact_support_using));
                }
                // Both calls finish this same activity, since activity refers to this.
                finish();
                activity.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_sorry)
                .setMessage(rsc);
        if (rsc == R.string.login_failed) {
            builder.setNeutralButton(R.string.dismiss, click);
        } else
            builder
                    .setPositiveButton(R.string.contact_support, click)
                    .setNegativeButton(R.string.action_cancel, click);
        AlertDialog alert = builder.create();
        alert.show();
    }



    @Override
    protected String getScreenName() {
        // Screen name reported by JActivity for this activity.
        return "Connect Accounts Screen";
    }
}
