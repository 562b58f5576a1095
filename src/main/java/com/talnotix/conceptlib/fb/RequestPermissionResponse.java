/*
 * Callback interface reporting whether a requested Facebook permission was granted.
 */
package com.talnotix.conceptlib.fb;

/**
 * Answer to FacebookLoginActivity.facebookRequestPermission.
 */
public interface RequestPermissionResponse {
    void onComplete(boolean granted);
}
