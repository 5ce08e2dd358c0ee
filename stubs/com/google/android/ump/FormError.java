// Stand-in for the User Messaging Platform's error (not served here); see UserMessagingPlatform.
package com.google.android.ump;

/**
 * Has no error code or message, unlike the real FormError.
 */
public class FormError {
}
