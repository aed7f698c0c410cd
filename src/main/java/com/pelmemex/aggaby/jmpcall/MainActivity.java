/*
 * Starts the app and routes to every other screen. onCreate applies the stored language, inflates
 * the layout, and fills the pages container with two image web pages, a default web page, the news
 * page and the advert page. Until the PositionAgree setting is 1, it also opens ArticleActivity.
 * Button handlers all go through open, which builds an explicit intent by class name.
 * onActivityResult continues two flows: a finished call choice opens PlayRTCCall with the returned
 * channel name, and any return from the language screen recreates this activity so the new locale
 * takes effect.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The launcher: shows the travel pages and opens each screen by ComponentName.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult; a CallActivity result only leads to PlayRTCCall when it comes
     * back under this code.
     */
    public static final int REQUEST_CODE_CALL = 1001;
    /**
     * Any result under this code, even a cancel, triggers recreate().
     */
    public static final int REQUEST_CODE_LANGUAGE = 1002;

    // Index = the sel_language position stored by LanguageActivity2, in the same order as its switch.
    private static final Locale[] LOCALES = {Locale.US, Locale.US, Locale.CHINA, Locale.TAIWAN, Locale.JAPANESE,
            Locale.FRENCH, Locale.GERMAN, new Locale("ru", "RU"), new Locale("es", "ES"), Locale.KOREAN};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the first inflation already uses the chosen locale's
        // resources; moving it after would show the old language until the next recreate.
        changeLanguage();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LinearLayout pages = (LinearLayout) findViewById(R.id.pages);
        // The string names which image the page shows; the third page uses the single-argument
        // constructor.
        pages.addView(new TravelWebPage(this, "image01"));
        pages.addView(new TravelWebPage(this, "image02"));
        pages.addView(new TravelWebPage(this));
        pages.addView(new TravelNewsPage(this));
        pages.addView(new AdvertisePage(this));

        // ArticleActivity is the only writer of PositionAgree, which PlayRTCCall reads before it sends the position.
        if (getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("PositionAgree", 0) != 1) {
            // Plain start without a result, so agreement is only re-checked on the next onCreate.
            open("ArticleActivity", 0, null);
        }
    }

    /**
     * Same mapping as changeLanguage in the other screens: 0 leaves the locale untouched.
     */
    public void changeLanguage() {
        // Reads the same "settings" file that onCreate checks for PositionAgree.
        int sel_language = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("sel_language", 0);

        if (sel_language != 0) {
            Configuration config = new Configuration();
            // Positions past the end fall back to US; for example, a stored 12 gives Locale.US,
            // while a stored 2 picks LOCALES[2], which is Locale.CHINA.
            config.locale = sel_language < LOCALES.length ? LOCALES[sel_language] : Locale.US;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Opens a screen of this package by class name; a requestCode above 0 asks for a result.
     */
    private void open(String activity, int requestCode, String language) {
        Intent intent = new Intent();
        // The activity argument has to be a simple class name in this package, such as
        // "CallActivity"; it is appended to the package prefix.
        intent.setComponent(new ComponentName("com.pelmemex.aggaby.jmpcall", "com.pelmemex.aggaby.jmpcall." + activity));
        if (language != null) {
            intent.putExtra("Language", language);
        }
        // Any positive code asks for a result; 0, as used by most buttons, starts the screen
        // without one.
        if (requestCode > 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    public void onClickCall(View v) { open("CallActivity", REQUEST_CODE_CALL, null); }

    public void onClickMap(View v) { open("MapActivity", 0, null); }

    public void onClickSearch(View v) { open("SearchActivity", 0, null); }

    public void onClickLanguage(View v) { open("LanguageActivity2", REQUEST_CODE_LANGUAGE, null); }

    public void onClickUsage(View v) { open("AppInfoActivity", 0, null); }

    public void onClickService(View v) { open("ServiceInfoActivity", 0, null); }

    public void onClickPosition(View v) { open("PositionActivity", 0, null); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both RESULT_OK and non-null data are required; a cancelled or empty call result opens
        // nothing.
        if (requestCode == REQUEST_CODE_CALL && resultCode == RESULT_OK && data != null) {
            // CallActivity returns the chosen channel name; PlayRTCCall reads it as "Language".
            open("PlayRTCCall", 0, data.getStringExtra("Language"));
        } else if (requestCode == REQUEST_CODE_LANGUAGE) {
            // Rebuilds the activity so onCreate runs changeLanguage again with the newly stored
            // position.
            recreate();
        }
    }
}
