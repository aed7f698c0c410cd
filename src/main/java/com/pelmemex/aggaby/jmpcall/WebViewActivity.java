/*
 * Hosts a single TravelWebPage, built from the context alone, as its whole content view, with no
 * layout resource and no other logic.
 */
package com.pelmemex.aggaby.jmpcall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by TravelNewsPage's image: shows a TravelWebPage.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new TravelWebPage(this));
    }
}
