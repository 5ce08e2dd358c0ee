// Stand-in for the Google Mobile Ads load error (not served here); see AdView.
package com.google.android.gms.ads;

/**
 * Holds no code or message here, unlike the real error.
 */
public class LoadAdError {
}
