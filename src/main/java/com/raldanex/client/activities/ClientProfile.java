/*
 * Shows the signed-in client's profile: name, email, photo, ride count and favourite-driver count,
 * with buttons to edit, log out or change the photo. initUi fills the views from SessionManager's
 * static fields, the cached ServerData profile and the "loginPrefs" preferences, then asks the
 * server for fresh counts. Tapping the photo opens the gallery, and the chosen file comes back
 * through onActivityResult. There it is uploaded, the returned file name becomes the new photo
 * URL, and savePictureToServer sends it with the client's token, email and phone. Returning from
 * the edit screen (request 200) refreshes the name and email.
 */
package com.raldanex.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotix.conceptlib.fb.FacebookLoginActivity;
import com.talnotix.conceptlib.net.ImageDownload;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.net.imageupload.ImageUpload;
import com.talnotix.conceptlib.net.imageupload.ImageUploadListener;
import com.talnotix.conceptlib.net.imageupload.ImageUploadParameter;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientProfile extends FacebookLoginActivity {
    private Context ctx;
    private CustomizedProgressDialog progressDialog;
    private ImageView profileImage;
    private TextView profileName;
    /**
     * Result code handed back to the launching activity by logout() so it can tell a logout apart
     * from a normal close.
     */
    public static final int LOG_OUT = 234;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUi, because every view lookup there depends on it.
        setContentView(R.layout.client_profile_screen);
        ctx = this;
        initUi();
    }

    @Override
    public void onSessionOpen() {

    }

    @Override
    public void onSessionClose() {

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("requestCode = " + requestCode);
        // 200 is the request code used when starting ClientEditProfile, so only a return from that
        // screen re-reads the name and email from SessionManager.
        if (requestCode == 200) {
            profileName.setText(SessionManager.userName + " " + SessionManager.userSurname);
            TextView profileEmail = (TextView) findViewById(R.id.profileEmail);
            profileEmail.setText(SessionManager.userEmail);
        }
        // Every result is also passed to ImageUpload, which gives back a file path only for a
        // picked image; for the edit-profile result or a cancelled pick, nothing below runs.
        String filePath = ImageUpload.onActivityResult(this, requestCode, resultCode, data);

        if (filePath != null && !filePath.equals("") && filePath.length() > 0) {
            ArrayList<ImageUploadParameter> params = new ArrayList<ImageUploadParameter>();
            // The upload is keyed by the device id held in SessionManager.udid, not by the login
            // token.
            params.add(new ImageUploadParameter("uid", SessionManager.udid));
            String url = "https://app.cabservice.example/api/client-upload.php";
            ImageUpload.uploadImage(url, params, filePath, new ImageUploadListener() {
                @Override
                public void onPreExecute() {
                    // progressDialog is created in initUi, which onCreate runs before any result
                    // can arrive.
                    progressDialog.show();
                }

                @Override
                public void onPostExecute(String result) {
                    Log.d(result);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A null or empty body only closes the dialog, with no message. A body without
                    // "status" or "data" throws JSONException, which is only logged.
                    if (result != null && result.length() > 0) {
                        try {
                            JSONObject responseJson = new JSONObject(result);
                            if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                                JSONObject dataJSONObject = responseJson.getJSONObject("data");
                                // The server returns only a file name, so the full photo URL is
                                // built by putting it after the static host prefix.
                                String photoPathTemp = "https://static.cabservice.example/" + dataJSONObject.getString("file");
                                // Nulls are passed for every field except the photo, and -1 for
                                // the last argument.
                                SessionManager.getInstance(ClientProfile.this)
                                        .saveSession(null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                photoPathTemp,
                                                -1);
                                // Runs after saveSession, so it sends whatever
                                // SessionManager.photo holds once that call has finished.
                                savePictureToServer();

                                if (SessionManager.photo != null && SessionManager.photo.length() > 0) {
                                    ImageDownload image = new ImageDownload(SessionManager.photo, profileImage);
                                }
                            } else {
                                // A reply that is readable but has a status other than "ok" (any
                                // case) shows the generic network error.
                                Toast.makeText(ctx, ctx.getResources().getString(R.string.NET_UN_ERR), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    // A failed upload closes the dialog and shows the same message as a non-"ok"
                    // status.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.NET_UN_ERR), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onInvalidRequest() {

                }
            });
        }
    }

    private void initUi() {
        // Built first so the upload listener in onActivityResult always has a dialog to show and
        // dismiss.
        progressDialog = new CustomizedProgressDialog(this);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (SessionManager.photo != null && SessionManager.photo.length() > 0) {
            ImageDownload image = new ImageDownload(SessionManager.photo, profileImage);
        }
        profileName = (TextView) findViewById(R.id.profileName);
        TextView profileEmail = (TextView) findViewById(R.id.profileEmail);

        final TextView profileRides = (TextView) findViewById(R.id.profileRides);
        final TextView profileDrivers = (TextView) findViewById(R.id.profileDrivers);

        // Counts come from the cached profile at once, or show "0" when nothing is cached yet; the
        // request below then refreshes them.
        if (ServerData.getInstance().getProfile() != null) {
            profileRides.setText(ServerData.getInstance().getProfile().total_orders + "");
            profileDrivers.setText(ServerData.getInstance().getProfile().fav_drivers + "");
        } else {
            profileRides.setText("0");
            profileDrivers.setText("0");
        }

        ServerData.getInstance().getProfileDetails(this, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean success) {
                // The success flag is ignored; the labels update whenever a profile is cached
                // after the request, so on failure they keep their earlier values.
                if (ServerData.getInstance().getProfile() != null) {
                    profileRides.setText(ServerData.getInstance().getProfile().total_orders + "");
                    profileDrivers.setText(ServerData.getInstance().getProfile().fav_drivers + "");
                }
            }
        });

        SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // On first display the email comes from saved preferences; after an edit it comes from
        // SessionManager.userEmail instead.
        profileEmail.setText(loginPrefs.getString("useremail", ""));

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image returns through onActivityResult, which starts the upload.
                ImageUpload.showGallery(ClientProfile.this);
            }
        });

        profileName.setText(SessionManager.userName + " " + SessionManager.userSurname);

        Button logout = (Button) findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog decides whether to log out; this click only shows it.
                AlertManager.alertLogout(ClientProfile.this);
            }
        });

        TextView editprofile = (TextView) findViewById(R.id.editProfile);
        editprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("START ClientEditProfile");
                Intent i = new Intent(ClientProfile.this, ClientEditProfile.class);
                // The request code 200 must match the check in onActivityResult, or the name and
                // email will not refresh after editing.
                startActivityForResult(i, 200);
            }
        });

        Log.e("BEFORE: " + System.currentTimeMillis());
    }

    /**
     * Signs out through the base activity, returns LOG_OUT to the caller and closes the screen.
     */
    public void logout() {
        facebookLogout();
        setResult(LOG_OUT);
        finish();
    }

    /**
     * Sends the token, the new photo URL, the email and the phone number. On success it saves the
     * whole session again from the current static fields with -1 as the last argument. On failure
     * it shows the no-internet message.
     */
    private void savePictureToServer() {
        String myUrl = "https://app.cabservice.example/api/client-register.php";
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("token", SessionManager.userToken));
        params.add(new Pair<String, String>("photo", SessionManager.photo));
        params.add(new Pair<String, String>("email", SessionManager.userEmail));
        params.add(new Pair<String, String>("phone", SessionManager.phoneNr));
        JSONReader connect = new JSONReader(myUrl, params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject response, boolean success) {
                if (success) {
                    SessionManager.getInstance(ClientProfile.this).saveSession(SessionManager.userEmail,
                            SessionManager.userToken,
                            SessionManager.userName,
                            SessionManager.userSurname,
                            SessionManager.phoneNr,
                            SessionManager.photo,
                            -1);

                } else {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.NET_NO_INTERNET), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same as pressing the system back button.
     */
    public void onArrowBack(View v) {
        Log.d("onArrowBack");
        this.onBackPressed();
    }
}
