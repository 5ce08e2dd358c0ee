// Stand-in for the User Messaging Platform's consent state (not served here); see
// UserMessagingPlatform.
package com.google.android.ump;

import android.app.Activity;

/**
 * Lacks reset and other members of the real interface.
 */
public interface ConsentInformation {
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure);

    boolean isConsentFormAvailable();

    int getConsentStatus();

    boolean canRequestAds();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
