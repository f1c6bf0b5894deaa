/*
 * STAND-IN for Google Play services' GoogleCloudMessaging (not served by Maven Central; there is
 * no push service here). register gives a registration token made from the app's package and the
 * sender ids it is asked for, so the same app and senders always get the same token.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
            throw new IOException("MISSING_SENDER");
        return "gcm:" + packageName + ":" + String.join(",", senderIds);
    }
}
