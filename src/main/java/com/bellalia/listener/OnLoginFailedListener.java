package com.bellalia.listener;

/**
 * Told when the sign-in answer cannot be used: 801 no fleet info, 802 unreadable data, 803 no
 * access token.
 */
public interface OnLoginFailedListener {

    void onLoginFailed(int errorCode, String details);
}
