package com.talnotix.conceptlib.fb;

/**
 * Facebook session changes, delivered to FacebookLoginActivity subclasses.
 */
public interface SessionCallbacks {
    void onSessionOpen();

    void onSessionClose();
}
