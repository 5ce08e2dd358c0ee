// Stand-in for the User Messaging Platform's request parameters (not served here); see
// UserMessagingPlatform.
package com.google.android.ump;

public class ConsentRequestParameters {
    /**
     * Has no setters, unlike the real builder.
     */
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
