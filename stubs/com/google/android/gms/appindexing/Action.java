// Stand-in for Google Play services' app-indexing Action (the device service can't run here).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    /**
     * Ignores all four arguments and returns an empty Action, whereas Play services builds the
     * action from them.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) { return new Action(); }
}
