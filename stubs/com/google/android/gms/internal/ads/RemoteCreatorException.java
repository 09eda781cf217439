// Stand-in for the mobile ads SDK's remote-creator exception; only what the app calls.
package com.google.android.gms.internal.ads;

public class RemoteCreatorException extends Exception {
    public RemoteCreatorException(Throwable cause) {
        super(cause);
    }
}
