// Stand-in for Google's User Messaging Platform (not served here). There is no consent server:
// the update succeeds with no form to show, and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
                // Ignores activity and params and never calls failure, while the real call asks a
                // server first.
                success.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean isConsentFormAvailable() {
                return false;
            }

            @Override
            public int getConsentStatus() {
                return 1;
            }

            @Override
            public boolean canRequestAds() {
                return true;
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
