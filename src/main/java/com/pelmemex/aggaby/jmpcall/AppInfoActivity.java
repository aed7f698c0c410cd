/*
 * Shows a help page in a WebView, chosen from bundled HTML assets by the effective locale.
 * onCreate first calls changeLanguage, which may override the resource locale from the saved
 * sel_language index. It then reads that locale back to choose the page, so the override also
 * decides which asset loads. The toolbar's up arrow acts as back.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class AppInfoActivity extends AppCompatActivity
{

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the inflated layout and its strings use the overridden
        // locale.
        changeLanguage();

        setContentView(R.layout.activity_app_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String language = locale.getLanguage();

        webView = (WebView) findViewById(R.id.InfowebView);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // Korean is chosen on either country KR or language ko, while Chinese needs both parts.
        // For example, Locale.JAPANESE (ja, no country) falls through to usage_en.html, and
        // Locale.TAIWAN (zh_TW) gives usage_tw.html.
        if (country.equals("KR") || language.equals("ko")) {
            webView.loadUrl("file:///android_asset/usage.html");
        } else if (country.equals("CN") && language.equals("zh")) {
            webView.loadUrl("file:///android_asset/usage_cn.html");
        } else if (country.equals("TW") && language.equals("zh")) {
            webView.loadUrl("file:///android_asset/usage_tw.html");
        } else {
            webView.loadUrl("file:///android_asset/usage_en.html");
        }
    }

    /**
     * Maps the stored index to a locale. A value of 0, or a missing key, keeps the current
     * configuration. Any nonzero value outside 1 to 9 matches no case and keeps the Locale.US
     * default. The indices follow the list order written by LanguageActivity2.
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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int curId = item.getItemId();

        switch(curId)
        {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
