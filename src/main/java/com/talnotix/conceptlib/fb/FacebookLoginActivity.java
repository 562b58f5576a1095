/*
 * Base activity that gives subclasses Facebook login, logout, extra-permission, key-hash and
 * profile calls, all delegated to the shared FacebookHelper. It owns the CallbackManager these
 * flows report through and forwards every activity result to it, which is how login outcomes reach
 * the callbacks. A successful login and a logout are announced through the SessionCallbacks
 * methods.
 */
package com.talnotix.conceptlib.fb;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public abstract class FacebookLoginActivity extends FragmentActivity implements SessionCallbacks {

    ///VARIABLES///
    private FacebookHelper mFacebookHelper;
    private CallbackManager callbackManager;

    ///LIFECYCLE///
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFacebookHelper = FacebookHelper.getInstance(this);
        // Both fields are set here, so every facebook* method must be called after onCreate.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login and permission callbacks never receive the SDK's
        // result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void facebookLogin(String... params) {
        mFacebookHelper.login(this, callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                onSessionOpen();
            }

            // Cancel and error call nothing, so the subclass hears only of a successful login,
            // through onSessionOpen.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        }, params);
    }

    public void facebookLogout() {
        mFacebookHelper.logout();
        // onSessionClose runs right after the logout call, on the same thread, not from an SDK
        // callback.
        onSessionClose();
    }

    public boolean facebookIsLoggedIn() {
        return mFacebookHelper.isUserLoggedIn();
    }

    /**
     * Request extra permissions
     */
    public void facebookRequestPermission(final RequestPermissionResponse requestPermissionResponse, String... params) {
        // A cancel or an error reports false.
        mFacebookHelper.requestPermission(this, callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                requestPermissionResponse.onComplete(true);
            }

            @Override
            public void onCancel() {
                requestPermissionResponse.onComplete(false);
            }

            @Override
            public void onError(FacebookException e) {
                requestPermissionResponse.onComplete(false);
            }
        }, params);
    }

    public String facebookKeyHash() {
        // Hashes the signatures of this app's own package.
        return mFacebookHelper.printFacebookKeyHash(this, getApplicationContext().getPackageName());
    }

    public void facebookGetMyProfile(final String fields, GetMyProfileResponse getMyProfileResponse) {
        // fields is passed through unchanged as the Graph request's comma-separated field list,
        // and the response arrives asynchronously unless no one is logged in.
        mFacebookHelper.getGraphUser(fields, getMyProfileResponse);
    }
}
