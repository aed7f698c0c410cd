/*
 * Compound view that inflates page_travel_web and configures its WebView for scripts, DOM storage,
 * autoplay, wide viewport and no caching. It then loads one of three bundled travel pages. The
 * page is chosen once, in init, from pagename, so only the constructor that takes a name can
 * select travel01 or travel02. The other constructors leave pagename null and load travel03.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

/*
   각 페이지의 Data
  */

public class TravelWebPage extends LinearLayout {
    public static final int REQUEST_CODE_WEBVIEW2 = 1012;
    Context mContext;
    WebView webView;
    String pagename;
    String pre_url;
    int network_state;


    public TravelWebPage(Context context) {
        super(context);
        init(context);
    }

    public TravelWebPage(Context context, String pagename){
        super(context);
        // Assigned before init because init reads pagename to choose the asset; calling setName
        // afterwards does not reload the page.
        this.pagename = pagename;
        this.pre_url = "";
        init(context);
    }

    public TravelWebPage(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_travel_web, this, true);

        webView = (WebView) findViewById(R.id.webView2);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        //Mobile 페이지를 열도록 User-Agent를 변경해야 한다.
        settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; Android 5.0; en-gb; ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Every load bypasses the HTTP cache and goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

       // Read with a default of 1 when the "settings" preferences hold no network_state value.
       network_state = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("network_state", 1);

        webView.setWebChromeClient(new WebChromeClient() {
                                       public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                           Log.d("WebChromeClient", description);
                                       }
                                   }
        );

        // Constant-first equals avoids a NullPointerException when pagename is null. Any name
        // other than image01 or image02, null included, loads travel03.html.
        if("image01".equals(pagename))
        {
            webView.loadUrl("file:///android_asset/travel01.html");
        }else if("image02".equals(pagename))
        {
            webView.loadUrl("file:///android_asset/travel02.html");
        }else{
            webView.loadUrl("file:///android_asset/travel03.html");
        }
    }


    public void setImage(int resId){

    }

    public void setName (String pagename) {this.pagename = pagename;}
}
