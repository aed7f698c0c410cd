/*
 * Shows a localized article page from the app's bundled assets in a WebView, under a toolbar with
 * an up arrow. onCreate first applies the language saved in the "settings" preferences to the
 * resources and only then inflates the layout, so the locale it reads afterwards to pick the asset
 * reflects that choice. A saved code of 0 leaves the device locale in place.
 */
package com.pelmemex.aggaby.jmpcall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class PositionActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout and its strings are inflated with the chosen
        // locale, and so the locale read below already carries the saved choice.
        changeLanguage();
        setContentView(R.layout.activity_position);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        webView = (WebView) findViewById(R.id.ToswebView);
        // A plain WebViewClient keeps link navigation inside this view instead of handing the URL
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        Locale curlocale = getResources().getConfiguration().locale;
        String country = curlocale.getCountry();
        String language = curlocale.getLanguage();
        // Korean matches on either the country or the language, while each Chinese page needs
        // both. For example, zh with country HK falls through to the English page, and so does
        // Locale.JAPANESE, whose language is not ko.
        if(country.equals("KR")||language.equals("ko")) {
            webView.loadUrl("file:///android_asset/article.html");
        }
        else if(country.equals("CN")&&language.equals("zh")){
            webView.loadUrl("file:///android_asset/article_cn.html");
        }
        else if(country.equals("TW")&&language.equals("zh")){
            webView.loadUrl("file:///android_asset/article_tw.html");
        }
        else {
            webView.loadUrl("file:///android_asset/article_en.html");
        }
    }

    /**
     * Maps the saved sel_language code to a Locale and pushes it into the resource configuration.
     * A code of 0, the default when nothing is saved, leaves the configuration untouched. A code
     * outside 1 to 9 matches no case and applies Locale.US. SearchActivity repeats the same
     * mapping, so the codes must stay in step there.
     */
    public void changeLanguage(){

        SharedPreferences pref = getSharedPreferences("settings",Activity.MODE_PRIVATE);
        int sel_language = pref.getInt("sel_language",0);

        Locale locale = Locale.US;

        if(sel_language != 0 )
        {
            switch(sel_language)
            {
                case 1 : // English
                    locale = Locale.US;
                    break;
                case 2 : // Chinese
                    locale = Locale.CHINA;
                    break;
                case 3 : // Chinese
                    locale = Locale.TAIWAN;
                    break;
                case 4 : // Japanese
                    locale = Locale.JAPANESE;
                    break;
                case 5 : // French
                    locale = Locale.FRENCH;
                    break;
                case 6 : // German
                    locale = Locale.GERMAN;
                    break;
                case 7 : // Russian
                    locale = new Locale("ru", "RU");
                    break;
                case 8 : // Spanish
                    locale = new Locale("es","ES");
                    break;
                case 9 : // Korean
                    locale = Locale.KOREAN;
                    break;
            }

            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config,getResources().getDisplayMetrics());
        }


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int curId = item.getItemId();

        switch (curId){

            // The toolbar's up arrow reports android.R.id.home. It behaves like the back button,
            // and the item is still passed on to the superclass.
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
