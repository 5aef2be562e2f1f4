// Stand-in for the ads SDK's AdError (not the real library).
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    @Override
    public String toString() { return message; }
}
