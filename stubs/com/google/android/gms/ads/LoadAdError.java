// Stand-in for the ads SDK's LoadAdError (not the real library).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) { super(message); }
}
