// Stand-in for Google Play services' AppIndex (the device service can't run here): start and end accept their calls and do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndex AppIndexApi = new AppIndex();

    public void start(GoogleApiClient client, Action action) { }

    public void end(GoogleApiClient client, Action action) { }
}
