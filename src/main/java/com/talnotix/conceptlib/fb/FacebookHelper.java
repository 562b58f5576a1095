/*
 * Wraps the Facebook SDK behind one shared instance, which initializes the SDK once. Login and
 * permission requests register the caller's callback on its CallbackManager before starting the
 * read-permission flow. Their outcome reaches that callback only if the activity forwards
 * onActivityResult to the same CallbackManager. The profile call issues an asynchronous Graph "me"
 * request only when a current access token exists. The key-hash helper logs the Base64 SHA digest
 * of each signing certificate of a package.
 */
package com.talnotix.conceptlib.fb;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

class FacebookHelper {

    private static FacebookHelper instance = null;

    /**
     * Singleton
     */
    public static FacebookHelper getInstance(Activity activity) {
        // Only the first call builds the instance, so the SDK is initialized once, from that first
        // activity's application context, and later activity arguments are ignored.
        if (instance == null) {
            instance = new FacebookHelper(activity);
        }
        return instance;
    }

    private FacebookHelper(Activity activity) {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
    }

    public void login(Activity activity, final CallbackManager callbackManager, FacebookCallback<LoginResult> loginResult, String... params) {
        // The callback is registered before the login starts so that the result, delivered later
        // through callbackManager, finds it.
        LoginManager.getInstance().registerCallback(callbackManager, loginResult);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(params));
    }

    boolean isUserLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Any non-null current token counts as logged in; its expiry and granted permissions are
        // not checked here.
        return accessToken != null;
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Same steps as login: extra read permissions are asked for by running the login flow again
     * with the new permission names.
     */
    void requestPermission(Activity activity, final CallbackManager callbackManager, FacebookCallback<LoginResult> loginResult, String... params) {
        LoginManager.getInstance().registerCallback(callbackManager, loginResult);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(params));
    }

    String printFacebookKeyHash(Activity activity, String packageName) {
        String key = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Each signature overwrites key, so every hash is logged but the returned value is
                // the hash of the last signature.
                key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Stays the empty string when the package is not found or the digest algorithm is
        // unavailable.
        return key;
    }

    void getGraphUser(String fields, final GetMyProfileResponse graphUserResponse) {
        if (isUserLoggedIn()) {
            // The callback runs once the asynchronous request finishes and reports true with the
            // object as given, without reading the GraphResponse.
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    graphUserResponse.onComplete(true, object);
                }
            });

            Bundle parameters = new Bundle();
            // The Graph API takes the wanted fields as one comma-separated string, e.g.
            // "id,name,email".
            parameters.putString("fields", fields);
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            // Without a token the caller is answered at once, on the calling thread, with false
            // and no object.
            graphUserResponse.onComplete(false, null);
        }
    }
}
