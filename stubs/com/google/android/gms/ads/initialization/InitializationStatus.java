// Stand-in for the Google Mobile Ads initialisation status (not served here); see MobileAds.
package com.google.android.gms.ads.initialization;

/**
 * Declares no getAdapterStatusMap, unlike the real interface.
 */
public interface InitializationStatus {
}
