/*
 * Holds an Android Context for other code to read; it stays null until setContext is called.
 */
package com.weldano.playrtc.config;

import android.content.Context;

public class AndroidSetting {
    private Context context = null;
    
    public AndroidSetting() {
        
    }
    

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
