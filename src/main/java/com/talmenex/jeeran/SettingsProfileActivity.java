/*
 * Lets the signed-in user view and edit their profile: name, city with a country flag, a bio of at
 * least 10 characters, and an avatar photo. onCreate clears the static savedJson cache and calls
 * populateProfile, which asks the server for "User/getProfile" and names populateName to receive
 * the reply; populateName caches it and hands the user object to populateUser to fill the views.
 * City dialog taps and the photo picker change only local state: city_id, pickedFilePath and the
 * shown views. Nothing reaches the server until the update button passes validation and
 * updateProfile posts the bio, city_id and photo file, after which onUploaded closes the progress
 * dialog that updateProfile opened.
 */
package com.talmenex.jeeran;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;

/**
 * Members used here but not declared in this file, such as mContext, TAG, progress,
 * REQ_CODE_ATTACH, REQ_CODE_STORAGE, setupToolbar and setupMenu, are inherited through JActivity,
 * since the file has no static imports.
 */
public class SettingsProfileActivity extends JActivity {
    private static final int PICK_IMAGE = 1;
    private static final int CAPTURE_IMAGE = 2;
    /**
     * Static, so it outlives a single instance and holds the last reply passed to populateName,
     * whatever its errno. onCreate sets it to null, so each new screen fetches again; while it is
     * non-null, populateProfile reads it instead of calling the server.
     */
    public static JsonElement savedJson = null;
    /**
     * Holds the current photo path and URI from the moment addPhotoForLoggedIn launches the
     * chooser until onActivityResult reads the result, so both must use this same instance.
     */
    private ImagePickerPlus imagePicker;
    /**
     * This screen's upload dialog; hideUploadProgress dismisses it, also when the screen is
     * destroyed before the reply.
     */
    private ProgressDialog progressDialog = null;
    private TextView settingProfileCity;
    private EditText SettingsAboutTxtView;
    private TextView settingUserNameTxtView;
    private Button btnUpdateProfile;
    /**
     * Empty until a photo is picked and resized in onActivityResult. updateProfile sends it as the
     * "userfile" entry either way, so an update without a new photo passes the empty string.
     */
    private String pickedFilePath = "";
    private static int uploaded_photo_id = -1;
    private static Object uploadLock = new Object();
    private int photo_id = -1;
    private ImageView settingsProfileImage;
    private Button editPictureButton;
    /**
     * city_id is the value updateProfile sends; it is 0 until populateUser runs and then changes
     * with each city tap. old_city_id keeps the value loaded from the server so updateProfile can
     * tell whether the user changed city. country_id only selects the flag in populateUser.
     */
    private int userID, city_id, country_id = 0, old_city_id;
    private ImageView current_city_flag;
    /**
     * Filled by populateUser; updateProfile later overwrites about with the escaped bio that it
     * sends.
     */
    private String name, city_name, about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: every view field is looked up before any listener or populateProfile
        // can read it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_profile);
        setupToolbar();
        progress = findViewById(R.id.progress);
        settingUserNameTxtView = (TextView) findViewById(R.id.settingUserNameTxtView);
        settingProfileCity = (TextView) findViewById(R.id.settingProfileCity);
        SettingsAboutTxtView = (EditText) findViewById(R.id.SettingsAboutTxtView);
        btnUpdateProfile = (Button) findViewById(R.id.btnUpdateProfile);
        settingsProfileImage = (ImageView) findViewById(R.id.settingsProfileImage);
        // The name only goes into the prefix of the picked photos' file names.
        imagePicker = new ImagePickerPlus(mContext, String.valueOf(32767));
        prepareEditPicture();
        // Tapping the city label opens the picker dialog; a new choice changes only the label,
        // flag and city_id until the profile is saved.
        settingProfileCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onCityPick();
            }
        });
        btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Save profile changes
                if (SettingsAboutTxtView.getText().toString().trim().equalsIgnoreCase("")) {
                    SettingsAboutTxtView.setError(getResources().getString(R.string.field_empty));
                } else if (SettingsAboutTxtView.getText().length() < 10) {
                    SettingsAboutTxtView.setError(getResources().getString(R.string.write_more_bio));
                } else {
                    updateProfile();
                }
            }
        });
        // Must be found before populateProfile below, because populateUser draws the flag into
        // this view when the profile arrives.
        current_city_flag = (ImageView) findViewById(R.id.setting_current_city_flag);
        userID = App.getUserId();
        // Clears whatever an earlier instance cached, so populateProfile takes the server path
        // every time the screen opens.
        savedJson = null;
        populateProfile();

    }

    /**
     * The edit-picture button goes straight to addPhotoForLoggedIn, without the App.requireLogin
     * step that onAddPhotoClicked takes first.
     */
    private void prepareEditPicture() {
        editPictureButton = (Button) findViewById(R.id.btn_edit_picture);
        editPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addPhotoForLoggedIn();
            }
        });
    }

    /**
     * Has two paths. With no cached reply, it sends "User/getProfile" with the id parameter set to
     * userID. With a cached reply, it repeats populateName's errno 0 check and fills the views at
     * once, with no request.
     */
    public void populateProfile() {
        if (savedJson == null) {
            // The last argument names populateName as the receiver of the reply, so the string and
            // the method name must stay in step.
            App.api.call("User/getProfile", JUtils.hashMapBuilder(null, "id", String.valueOf(userID)), null, this, "populateName");
        } else {
            JsonObject res;
            res = savedJson.getAsJsonObject();
            // jsonOptInt defaults errno to -1, so a reply without errno counts as a failure and
            // leaves the views as they are. On errno 0 the reply must carry results.user as an
            // object, since the chain below reads it without checks.
            if (res != null && JUtils.jsonOptInt(res, "errno", -1) == 0) {
                populateUser(res.get("results").getAsJsonObject().get("user").getAsJsonObject());
            }
        }
    }

    /**
     * Receives the getProfile reply. It is stored in savedJson before any check, so even a null or
     * failed reply replaces the cache; only a non-null reply with errno 0 reaches populateUser.
     */
    public void populateName(JsonElement json) {
        JsonObject res;
        savedJson = json;
        if (json != null) {
            res = json.getAsJsonObject();
            if (res != null && JUtils.jsonOptInt(res, "errno", -1) == 0) {
                populateUser(res.get("results").getAsJsonObject().get("user").getAsJsonObject());
            }
        }
    }

    /**
     * Copies the user object into the fields and views. A missing country_id or city_id falls back
     * to 1. old_city_id is set here to the loaded city so that later city taps can be compared
     * against it.
     */
    public void populateUser(JsonObject json) {
        if (json != null) {
            App.debug("got user::" + json.toString());
            name = JUtils.jsonOptString(json, "name");
            country_id = JUtils.jsonOptInt(json, "country_id", 1);
            city_id = JUtils.jsonOptInt(json, "city_id", 1);
            old_city_id = city_id;
            // country_id selects the flag: 1 jordan_flag, 2 ksa_flag, 3 uae_flag, 4 kuwait_flag, 6
            // eg_flag, 8 qatar_flag. Any other value, say 5, also gets jordan_flag through
            // default, as does a missing country_id, which became 1 above.
            switch (country_id) {
                case 2:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                    break;
                case 4:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.kuwait_flag));
                    break;
                case 6:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.eg_flag));
                    break;
                case 3:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.uae_flag));
                    break;
                case 8:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qatar_flag));
                    break;
                case 1:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                    break;
                default:
                    current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                    break;
            }
            // Only the exact value "ar" chooses the Arabic city name; every other language shows
            // city_name_en.
            if (App.lang.equals("ar")) {
                city_name = JUtils.jsonOptString(json, "city_name_ar");
            } else {
                city_name = JUtils.jsonOptString(json, "city_name_en");
            }
            about = JUtils.jsonOptString(json, "about");
            settingUserNameTxtView.setText(name);
            settingProfileCity.setText(city_name);
            SettingsAboutTxtView.setText(about);
            // The avatar URL is loaded with the application context rather than this activity;
            // dontAnimate shows the image without Glide's default transition.
            Glide.with(App.context).load(JUtils.jsonOptString(json, "avatar")).dontAnimate().into(settingsProfileImage);
        }
    }


    /**
     * Builds a fresh dialog and view on each call. Every city entry gets a listener that shows its
     * country's flag, copies the tapped label into settingProfileCity, sets city_id and closes the
     * dialog; country_id is left unchanged and nothing is sent. No two entries share a city_id, so
     * city_id alone identifies the pick.
     */
    private void onCityPick() {
        // Pick City
        LayoutInflater inflater = getLayoutInflater();
        final View customView = inflater.inflate(R.layout.city_pick, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.action_pick_city);
        builder.setView(customView);
        final AlertDialog dialog = builder.create();
        // Taps outside the dialog don't close it. The back key still can, since the builder's
        // cancelable flag keeps its default, and then city_id keeps its previous value.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Jordan cities
        final TextView amman = (TextView) customView.findViewById(R.id.amman);
        final TextView irbid = (TextView) customView.findViewById(R.id.irbid);
        final TextView aqaba = (TextView) customView.findViewById(R.id.aqaba);
        final TextView zarka = (TextView) customView.findViewById(R.id.zarka);
        final TextView salt = (TextView) customView.findViewById(R.id.salt);
        final TextView madaba = (TextView) customView.findViewById(R.id.madaba);
        final TextView jarash = (TextView) customView.findViewById(R.id.jarash);
        final TextView karak = (TextView) customView.findViewById(R.id.karak);
        final TextView maan = (TextView) customView.findViewById(R.id.maan);
        final TextView tafilah = (TextView) customView.findViewById(R.id.tafilah);
        final TextView ramtha = (TextView) customView.findViewById(R.id.ramtha);
        final TextView ajloun = (TextView) customView.findViewById(R.id.ajloun);
        final TextView mafraq = (TextView) customView.findViewById(R.id.mafraq);
        final TextView petra = (TextView) customView.findViewById(R.id.petra);
        // KSA cities
        final TextView riyadh = (TextView) customView.findViewById(R.id.riyadh);
        final TextView jeddah = (TextView) customView.findViewById(R.id.jeddah);
        final TextView dammam = (TextView) customView.findViewById(R.id.dammam);
        final TextView taif = (TextView) customView.findViewById(R.id.taif);
        final TextView khobar = (TextView) customView.findViewById(R.id.khobar);
        final TextView qatif = (TextView) customView.findViewById(R.id.qatif);
        final TextView dhahran = (TextView) customView.findViewById(R.id.dhahran);
        final TextView madina = (TextView) customView.findViewById(R.id.madina);
        final TextView mecca = (TextView) customView.findViewById(R.id.mecca);
        final TextView qassim = (TextView) customView.findViewById(R.id.qassim);
        final TextView al_kharj = (TextView) customView.findViewById(R.id.al_kharj);
        final TextView al_ahsa = (TextView) customView.findViewById(R.id.al_ahsa);
        final TextView yanbu = (TextView) customView.findViewById(R.id.yanbu);
        final TextView tabuk = (TextView) customView.findViewById(R.id.tabuk);
        final TextView hail = (TextView) customView.findViewById(R.id.hail);
        final TextView jizan = (TextView) customView.findViewById(R.id.jizan);
        final TextView asir = (TextView) customView.findViewById(R.id.asir);
        final TextView jubail = (TextView) customView.findViewById(R.id.jubail);
        // Egypt
        final TextView cairo = (TextView) customView.findViewById(R.id.cairo);
        final TextView alexandria = (TextView) customView.findViewById(R.id.alexandria);
        // UAE
        final TextView abu_dhabi = (TextView) customView.findViewById(R.id.abu_dhabi);
        final TextView dubai = (TextView) customView.findViewById(R.id.dubai);
        final TextView sharjah = (TextView) customView.findViewById(R.id.sharjah);
        // Kuwait
        final TextView kuwait = (TextView) customView.findViewById(R.id.kuwait);
        // Doha
        final TextView doha = (TextView) customView.findViewById(R.id.doha);
        final TextView new_city_suggest = (TextView) customView.findViewById(R.id.new_city_suggest);

        // The helpers receive the views by position, so the argument order must match each
        // helper's parameter list; in ksaCitiesOnClick the madina view lands in the parameter
        // named medina.
        this.jordanCitiesOnclick(dialog,amman, irbid, aqaba, zarka, salt, madaba, jarash, karak, maan, tafilah, ramtha, ajloun, mafraq, petra);
        this.ksaCitiesOnClick(dialog,riyadh, jeddah, dammam, taif, khobar, qatif, dhahran, madina, mecca, qassim, al_kharj, al_ahsa, yanbu, tabuk, hail, jizan, asir, jubail);
        this.eygptCitiesOnclick(dialog, cairo, alexandria);
        this.uaeCitiesOnclick(dialog,abu_dhabi, dubai, sharjah);
        // Kuwait and Doha are wired inline. The 8 and 9 set here are city ids, which use a
        // separate numbering from country_id: populateUser selects the same kuwait_flag for
        // country_id 4.
        kuwait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.kuwait_flag));
                settingProfileCity.setText(kuwait.getText().toString());
                city_id = 8;
                dialog.dismiss();
            }
        });
        doha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qatar_flag));
                settingProfileCity.setText(doha.getText().toString());
                city_id = 9;
                dialog.dismiss();
            }
        });
        // Suggesting a city only logs the typed text through AnalyticsLogger. The label, flag and
        // city_id stay as they were, and the city dialog stays open beneath the suggestion dialog.
        // Empty text is logged as well.
        new_city_suggest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new android.app.AlertDialog.Builder(SettingsProfileActivity.this);
                final EditText input = new EditText(SettingsProfileActivity.this);
                // To change gravity at top-left
                input.setGravity(Gravity.TOP);
                // To change line count
                input.setLines(3);
                // Allows the three-line box to wrap and accept line breaks.
                input.setSingleLine(false);
                alert.setView(input);
                alert.setIcon(R.drawable.ic_launcher);
                alert.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String suggested_city = input.getText().toString();
                        AnalyticsLogger.log("Settings", "SuggestNewCity", suggested_city);
                    }
                });
                alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closes only this suggestion dialog; the city dialog beneath it stays
                        // open.
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
    }

    /*
    * Insert photo.
    */
    public void onAddPhotoClicked(View v) {
        // Hands App.requireLogin this screen and the name of addPhotoForLoggedIn as a string, so
        // renaming that method means changing this string too.
        App.requireLogin(this, this, "addPhotoForLoggedIn");
    }

    /**
     * Only request code REQ_CODE_ATTACH, started from addPhotoForLoggedIn, is handled. Any non-OK result is
     * just logged.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            //cancelled
            Log.e(TAG, "onActivityResult cancelled! " + requestCode);
        } else if (requestCode == REQ_CODE_ATTACH) {
            if (imagePicker != null) {
                //File not found Handle
                if (imagePicker != null && imagePicker.getCurrentPhotoPath() == null) {
                    // With no stored path there is nothing to compare the result against, so the
                    // result is dropped and pickedFilePath keeps its old value.
                    return;
                }
                //Boolean Which represents the Gallery or camera
                boolean isCameraCaptured = false;
                /**check whether the result carries a data uri*/
                if (data != null && data.getData() != null) {
                    // A returned URI whose text contains the stored photo path means the camera
                    // wrote to the file the picker prepared. Any other URI is a gallery pick,
                    // copied to a local path by getGalleryImageAdaptedPath; when that gives null,
                    // the pick is dropped.
                    if (data.getData().toString().contains(imagePicker.getCurrentPhotoPath())) {
                        //camera captured
                        isCameraCaptured = true;
                    } else {
                        //Gallery Captured so need to store to local
                        if (imagePicker.getGalleryImageAdaptedPath(data.getData().toString()) != null) {
                            // Replaces both the path and the URI, so the rotation and resize below
                            // work on the gallery copy instead of the prepared camera file.
                            imagePicker.setCurrentPhotoPath(imagePicker.getGalleryImageAdaptedPath(data.getData().toString()));
                            imagePicker.setPhotoURI(Uri.parse(data.getData().toString()));
                        } else {
                            //gallery have no url image
                            return;
                        }
                    }
                } else {
                    //no data returned, treated as camera capture
                    isCameraCaptured = true;
                }
                //correct image orientation
                imagePicker.rotateAndReplace(isCameraCaptured);
                // Both logs run after rotateAndReplace, so they show the path and URI it left;
                // getPhotoURI must be non-null here, because toString is called on it.
                Log.i(TAG, "Path :- Picked " + imagePicker.getCurrentPhotoPath());
                Log.i(TAG, "Path :- Uri " + imagePicker.getPhotoURI().toString());
                // resizeFile returns the path that is kept, and only that path is previewed and
                // later uploaded; the upload itself waits for the update button.
                pickedFilePath = imagePicker.getCurrentPhotoPath();
                pickedFilePath = ImagePickerPlus.resizeFile(mContext, pickedFilePath);
                Glide.with(App.context).load(pickedFilePath).into(settingsProfileImage);
            }
        }
    }

    /**
     * Asks for storage permission first. The result comes back through onRequestPermissionsResult
     * with code REQ_CODE_STORAGE, which calls this method again.
     */
    public void addPhotoForLoggedIn() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE_STORAGE);
        } else {
            //we have storage permission
            Intent intent = imagePicker.getChooserIntent();
            // Camera and gallery results both come back to onActivityResult under REQ_CODE_ATTACH,
            // where the picker's prepared path decides which kind of result it was.
            startActivityForResult(intent, REQ_CODE_ATTACH);
        }
    }

    /**
     * Handles only REQ_CODE_STORAGE. A grant calls addPhotoForLoggedIn again, which now passes its
     * permission check and opens the chooser. An empty grantResults, as when the request is
     * interrupted, counts as a denial and shows msg_allow_permission. Other codes are passed to
     * super only.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case (REQ_CODE_STORAGE): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    addPhotoForLoggedIn();
                } else {
                    // permission denied
                    Toast.makeText(mContext, R.string.msg_allow_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows a progress dialog that neither the back key nor outside taps can close, so it stays
     * until hideUploadProgress runs from onUploaded or onDestroy.
     */
    private void updateProfile() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading ...");
        progressDialog.setMessage("Please wait.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // Quotes in the bio are escaped before sending: each " becomes \" and each ' becomes \'.
        // Matcher.quoteReplacement is needed because replaceAll treats a backslash in the
        // replacement as an escape, and without it the backslash would be dropped. For example, He
        // said "hi" is sent as He said \"hi\".
        about = SettingsAboutTxtView.getText().toString();
        about = about.replaceAll("\"", Matcher.quoteReplacement("\\\""));
        about = about.replaceAll("'", Matcher.quoteReplacement("\\'"));
        // Logs ChangeCity with the shown label only when a tap changed city_id. If the profile
        // loaded with 1 and Irbid was tapped, city_id is 11 and the event is logged; picking the
        // loaded city again logs nothing.
        if (old_city_id != city_id) {
            AnalyticsLogger.log("User", "ChangeCity", settingProfileCity.getText().toString());
        }
        // Sends user_id, about and city_id in the second map and pickedFilePath under "userfile"
        // in the third; onUploaded, named by string, receives the reply.
        App.api.call("User/updateProfile",
                JUtils.hashMapBuilder(null),
                JUtils.hashMapBuilder(null, "user_id", String.valueOf(userID),
                        "about", about,
                        "city_id",
                        String.valueOf(city_id)),
                JUtils.hashMapBuilder(null, "userfile", pickedFilePath),
                this, "onUploaded");
    }

    /**
     * The dialog is hidden for any response, including null. The success Snackbar appears only for
     * a reply with errno 0 and only when some view has focus.
     */
    public void onUploaded(JsonElement json) {
        hideUploadProgress();
        // Any errno other than 0 shows no message; the form keeps its edits, so the user can press
        // update again.
        if (JUtils.jsonOptInt(json, "errno", -1) == 0) {
            // Snackbar needs a view to attach to. The focused view is used, and when nothing has
            // focus the confirmation is skipped.
            if (getCurrentFocus() != null) {
                Snackbar.make(getCurrentFocus(), R.string.action_done, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    public void hideUploadProgress() {
        // progressDialog is null until the first update, and a dismissed dialog no longer reports
        // showing, so repeated calls do nothing.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so a dialog still up during a pending upload is closed
        // while its window still exists.
        hideUploadProgress();
        super.onDestroy();
    }

    /********************************  Helper Functions :) **************************************/

    private void jordanCitiesOnclick(final AlertDialog dialog,final TextView amman,final TextView irbid,final TextView aqaba,
                                      final TextView zarka,final TextView salt,final TextView madaba,final TextView jarash,final TextView karak,
                                      final TextView maan,final TextView tafilah,final TextView ramtha,final TextView ajloun,
                                      final TextView mafraq,final TextView petra){

        // Each Jordan entry shows jordan_flag and sets its own city_id: Amman 1, Irbid 11, Aqaba
        // 12, then Zarka through Petra run from 14 to 24 in the order written. Each listener reads
        // the label from the view it captured, so the shown name comes from the layout text.
        amman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(amman.getText().toString());
                city_id = 1;
                dialog.dismiss();
            }
        });
        irbid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(irbid.getText().toString());
                city_id = 11;
                dialog.dismiss();
            }
        });
        aqaba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(aqaba.getText().toString());
                city_id = 12;
                dialog.dismiss();
            }
        });
        zarka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(zarka.getText().toString());
                city_id = 14;
                dialog.dismiss();
            }
        });
        salt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(salt.getText().toString());
                city_id = 15;
                dialog.dismiss();
            }
        });
        madaba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(madaba.getText().toString());
                city_id = 16;
                dialog.dismiss();
            }
        });
        jarash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(jarash.getText().toString());
                city_id = 17;
                dialog.dismiss();
            }
        });
        karak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(karak.getText().toString());
                city_id = 18;
                dialog.dismiss();
            }
        });
        maan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(maan.getText().toString());
                city_id = 19;
                dialog.dismiss();
            }
        });
        tafilah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(tafilah.getText().toString());
                city_id = 20;
                dialog.dismiss();
            }
        });
        ramtha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(ramtha.getText().toString());
                city_id = 21;
                dialog.dismiss();
            }
        });
        ajloun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(ajloun.getText().toString());
                city_id = 22;
                dialog.dismiss();
            }
        });
        mafraq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(mafraq.getText().toString());
                city_id = 23;
                dialog.dismiss();
            }
        });
        petra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.jordan_flag));
                settingProfileCity.setText(petra.getText().toString());
                city_id = 24;
                dialog.dismiss();
            }
        });
    }

    /**
     * Every entry shows ksa_flag. Riyadh, Jeddah and Dammam set 2, 3 and 5, and Taif through
     * Jubail set 26 to 40 in the order written.
     */
    private void ksaCitiesOnClick(final AlertDialog dialog,final TextView riyadh,final TextView jeddah,final TextView dammam,
                                   final TextView taif,final TextView khobar,final TextView qatif,final TextView dhahran,final TextView medina,
                                   final TextView mecca,final TextView qassim,final TextView al_kharj,final TextView al_ahsa,final TextView yanbu,
                                   final TextView tabuk,final TextView hail,final TextView jizan,final TextView asir,final TextView jubail){
        // KSA
        riyadh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(riyadh.getText().toString());
                city_id = 2;
                dialog.dismiss();
            }
        });
        jeddah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(jeddah.getText().toString());
                city_id = 3;
                dialog.dismiss();
            }
        });
        dammam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(dammam.getText().toString());
                city_id = 5;
                dialog.dismiss();
            }
        });
        taif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.pref.edit();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(taif.getText().toString());
                city_id = 26;
                dialog.dismiss();
            }
        });
        khobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(khobar.getText().toString());
                city_id = 27;
                dialog.dismiss();
            }
        });
        qatif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(qatif.getText().toString());
                city_id = 28;
                dialog.dismiss();
            }
        });
        dhahran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(dhahran.getText().toString());
                city_id = 29;
                dialog.dismiss();
            }
        });
        medina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(medina.getText().toString());
                city_id = 30;
                dialog.dismiss();
            }
        });
        mecca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(mecca.getText().toString());
                city_id = 31;
                dialog.dismiss();
            }
        });
        qassim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(qassim.getText().toString());
                city_id = 32;
                dialog.dismiss();
            }
        });
        al_kharj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(al_kharj.getText().toString());
                city_id = 33;
                dialog.dismiss();
            }
        });
        al_ahsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(al_ahsa.getText().toString());
                city_id = 34;
                dialog.dismiss();
            }
        });
        yanbu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(yanbu.getText().toString());
                city_id = 35;
                dialog.dismiss();
            }
        });
        tabuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(tabuk.getText().toString());
                city_id = 36;
                dialog.dismiss();
            }
        });
        hail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(hail.getText().toString());
                city_id = 37;
                dialog.dismiss();
            }
        });
        jizan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(jizan.getText().toString());
                city_id = 38;
                dialog.dismiss();
            }
        });
        asir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(asir.getText().toString());
                city_id = 39;
                dialog.dismiss();
            }
        });
        jubail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ksa_flag));
                settingProfileCity.setText(jubail.getText().toString());
                city_id = 40;
                dialog.dismiss();
            }
        });
    }

    /**
     * Both entries show eg_flag; Cairo sets city_id 13 and Alexandria sets 41.
     */
    private void eygptCitiesOnclick(final AlertDialog dialog,final TextView cairo, final TextView alexandria){
        // Eygpt
        cairo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.eg_flag));
                settingProfileCity.setText(cairo.getText().toString());
                city_id = 13;
                dialog.dismiss();
            }
        });
        alexandria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.eg_flag));
                settingProfileCity.setText(alexandria.getText().toString());
                city_id = 41;
                dialog.dismiss();
            }
        });
    }

    /**
     * All three entries show uae_flag; Abu Dhabi, Dubai and Sharjah set city_id 6, 7 and 10.
     */
    private void uaeCitiesOnclick(final AlertDialog dialog,final TextView abu_dhabi,final TextView dubai,final TextView sharjah){
        // Uae
        abu_dhabi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.uae_flag));
                settingProfileCity.setText(abu_dhabi.getText().toString());
                city_id = 6;
                dialog.dismiss();
            }
        });
        dubai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.uae_flag));
                settingProfileCity.setText(dubai.getText().toString());
                city_id = 7;
                dialog.dismiss();
            }
        });
        sharjah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.uae_flag));
                settingProfileCity.setText(sharjah.getText().toString());
                city_id = 10;
                dialog.dismiss();
            }
        });
    }

    /**
     * Adds nothing to the inherited behavior; it only forwards the method name to super.
     */
    @Override
    public void onProgressEnd(String method) {
        super.onProgressEnd(method);
    }

    /**
     * Inflates the setting menu and hands it to the inherited setupMenu; returning true makes the
     * menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        setupMenu(menu);
        return true;
    }

    /**
     * Returns a constant label; no instance state affects it.
     */
    protected String getScreenName() {
        return "Profile Settings Screen";
    }
}
