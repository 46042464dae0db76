// Stand-in for com.google.android.ump.ConsentRequestParameters (Google User Messaging Platform), made by its Builder.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean bTagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        bTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static final class Builder {
        private boolean bTagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            bTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(bTagForUnderAgeOfConsent);
        }
    }
}
