/*
 * Shows a service information page in a WebView, picking one of five bundled HTML assets by
 * locale. onCreate first applies any language the user stored in the "settings" preferences
 * through changeLanguage. It then reads the resulting resource locale, so a stored choice
 * overrides the system language when the page is chosen. The toolbar's up button returns through
 * onOptionsItemSelected.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class ServiceInfoActivity extends AppCompatActivity
{
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_info);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the locale is read below; otherwise the page would follow the system
        // language instead of the stored choice.
        changeLanguage();

        //시스템의 언어 Locale("ko", "KR") 형대로 받아옴
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();//KR
        String language = locale.getLanguage();//ko

        webView = (WebView) findViewById(R.id.ServiceWebView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // A Korean country or language is checked first. The Chinese pages need both zh and the
        // matching country, so zh with any other country falls through to English. Example: stored
        // value 4 gives Locale.JAPANESE, language "ja" with an empty country, which reaches
        // service_jp.html; value 5, French, reaches service_en.html.
        if(country.equals("KR") || language.equals("ko")) {
            //기본 한국어
            webView.loadUrl("file:///android_asset/service.html");
        }else
        {
            //중국/대만은 나라/국가 + 언어 둘다 확인
            if((country.equals("CN") && language.equals("zh")))
            {
                webView.loadUrl("file:///android_asset/service_cn.html");
            }else if((country.equals("TW") && language.equals("zh")))
            {
                webView.loadUrl("file:///android_asset/service_tw.html");
            }else if((country.equals("JP") || language.equals("ja")))
            {
                webView.loadUrl("file:///android_asset/service_jp.html");
            }else{
                webView.loadUrl("file:///android_asset/service_en.html");
            }
        }

    }

    public void changeLanguage() {

        SharedPreferences app_preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // 0, the default when the key is absent, leaves the system locale untouched; 1 to 9 map to
        // the locales below, and any other nonzero value falls back to US English.
        int select_language = app_preferences.getInt("sel_language", 0);
        if (select_language != 0) {
            Locale locale = Locale.US;
            switch(select_language) {
                case 1:
                    locale = Locale.US;
                    break;
                case 2:
                    locale = Locale.CHINA;
                    break;
                case 3:
                    locale = Locale.TAIWAN;
                    break;
                case 4:
                    locale = Locale.JAPANESE;
                    break;
                case 5:
                    locale = Locale.FRENCH;
                    break;
                case 6:
                    locale = Locale.GERMAN;
                    break;
                case 7:
                    locale = new Locale("ru", "RU");//RU 러시아
                    break;
                case 8:
                    locale = new Locale("es", "ES");//ES 스페인
                    break;
                case 9:
                    locale = Locale.KOREAN;
                    break;
                default:
                    locale = Locale.US;
                    break;
            }
            // A fresh Configuration carries the chosen locale, and updateConfiguration applies it
            // to this activity's resources.
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                //ActionBar의 back키
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
