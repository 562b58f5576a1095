package com.talnotix.conceptlib.fb;

import org.json.JSONObject;

/**
 * Answer to FacebookLoginActivity.facebookGetMyProfile; user is null when success is false.
 */
public interface GetMyProfileResponse {
    void onComplete(boolean success, JSONObject user);
}
