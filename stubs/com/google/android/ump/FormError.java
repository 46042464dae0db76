// Stand-in for com.google.android.ump.FormError (Google User Messaging Platform): never made, as no form fails here.
package com.google.android.ump;

public class FormError {
    private FormError() {
    }
}
