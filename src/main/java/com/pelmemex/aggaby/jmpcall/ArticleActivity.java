/*
 * Shows an article page in a WebView, picked from bundled HTML assets by the effective locale,
 * after applying any saved language override the same way as the other screens. Back is
 * intercepted and only shows a toast. The screen closes through onClickAgree, which records
 * agreement in the shared settings file before finishing.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class ArticleActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout inflates with the chosen locale; the locale
        // read below then reflects the override.
        changeLanguage();

        setContentView(R.layout.activity_article);

        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String language = locale.getLanguage();

        webView = (WebView) findViewById(R.id.articlewebView);

        webView.setWebViewClient(new WebViewClient());

        // Korean matches on country KR or language ko alone, and Chinese needs zh plus CN or TW.
        // Everything else, such as a French override, loads article_en.html.
        if (country.equals("KR") || language.equals("ko")) {
            webView.loadUrl("file:///android_asset/article.html");
        } else if (country.equals("CN") && language.equals("zh")) {
            webView.loadUrl("file:///android_asset/article_cn.html");
        } else if (country.equals("TW") && language.equals("zh")) {
            webView.loadUrl("file:///android_asset/article_tw.html");
        } else {
            webView.loadUrl("file:///android_asset/article_en.html");
        }
    }


    /**
     * Nonzero stored values 1 to 9 select a fixed locale in LanguageActivity2's list order. Other
     * nonzero values keep Locale.US, and 0 leaves resources untouched.
     */
    public void changeLanguage() {
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        int sel_language = settings.getInt("sel_language", 0);

        if (sel_language != 0) {

            Locale selectedLocale = Locale.US;

            switch (sel_language) {
                case 1:
                    selectedLocale = Locale.US;
                    break;
                case 2:
                    selectedLocale = Locale.CHINA;
                    break;
                case 3:
                    selectedLocale = Locale.TAIWAN;
                    break;
                case 4:
                    selectedLocale = Locale.JAPANESE;
                    break;
                case 5:
                    selectedLocale = Locale.FRENCH;
                    break;
                case 6:
                    selectedLocale = Locale.GERMAN;
                    break;
                case 7:
                    selectedLocale = new Locale("ru", "RU");
                    break;
                case 8:
                    selectedLocale = new Locale("es", "ES");
                    break;
                case 9:
                    selectedLocale = Locale.KOREAN;
                    break;
            }

            Configuration config = new Configuration();
            config.locale = selectedLocale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    public void onClickAgree(View v) {
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Stores 1 under PositionAgree in the same settings file as sel_language. apply writes
        // asynchronously, and finish follows right away.
        editor.putInt("PositionAgree", 1);
        editor.apply();


        this.finish();
    }

    @Override
    public void onBackPressed() {
        // With no super call, the back key never closes the activity.
        Toast.makeText(this, "Back", Toast.LENGTH_SHORT).show();
    }
}
