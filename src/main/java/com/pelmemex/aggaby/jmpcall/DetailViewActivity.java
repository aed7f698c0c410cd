/*
 * Shows details of one place, fetched as JSON from a remote REST service. onCreate reads the
 * content ID, title and service path segment from the intent extras and binds the views. Each
 * onStart builds the request URL and starts a RequestTourThread, which downloads and parses the
 * response into the string fields and then calls printTour. printTour posts to uiHandler, which
 * was created on the main thread with the activity, so the views are only touched there. The image
 * is then fetched by a separate AsyncTask.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailViewActivity extends AppCompatActivity {

    /**
     * Sent as the ServiceKey query parameter, and masked before the URL is logged.
     */
    private static final String TOURAPI_KEY
            = "YOUR_TOURAPI_SERVICE_KEY";
    String urlStr;
    String extraContentID;
    String extraTitle;
    /**
     * Path segment inserted into the request URL between the rest base path and detailCommon, so
     * it selects which service variant answers.
     */
    String LANGUAGE_SERVICE;
    TextView textTitle;
    ImageView imageView;
    TextView textViewA1, textViewA2, textViewA3, textViewA4;
    TextView textViewB1, textViewB2, textViewB3, textViewB4;

    View divider1, divider2, divider3, divider4;

    /**
     * Filled by the worker thread and read by the UI runnable in printTour. The A fields hold
     * localized labels, and the B fields hold the matching values.
     */
    String strTitle, imageURL;
    String strViewA1, strViewA2, strViewA3, strViewA4;
    String strViewB1, strViewB2, strViewB3, strViewB4;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so labels from resources, including those the worker reads
        // later, come from the overridden locale.
        changeLanguage();
        setContentView(R.layout.activity_detail_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // getExtras is dereferenced directly, so this activity needs to be started with ContentID,
        // Title and LANGUAGE_SERVICE extras.
        extraContentID = intent.getExtras().getString("ContentID");
        extraTitle = intent.getExtras().getString("Title");
        LANGUAGE_SERVICE = intent.getExtras().getString("LANGUAGE_SERVICE");

        textTitle = (TextView) findViewById(R.id.detail_title);
        imageView = (ImageView) findViewById(R.id.detail_imageView);
        textViewA1 = (TextView) findViewById(R.id.detail_text1A);
        textViewA2 = (TextView) findViewById(R.id.detail_text2A);
        textViewA3 = (TextView) findViewById(R.id.detail_text3A);
        textViewA4 = (TextView) findViewById(R.id.detail_text4A);
        textViewB1 = (TextView) findViewById(R.id.detail_text1B);
        textViewB2 = (TextView) findViewById(R.id.detail_text2B);
        textViewB3 = (TextView) findViewById(R.id.detail_text3B);
        textViewB4 = (TextView) findViewById(R.id.detail_text4B);

        divider1 = findViewById(R.id.devider_text1);
        divider2 = findViewById(R.id.devider_text2);
        divider3 = findViewById(R.id.devider_text3);
        divider4 = findViewById(R.id.devider_text4);
    }


    /**
     * Same index-to-locale mapping as the other activities: 0 keeps the configuration, 1 to 9
     * follow LanguageActivity2's list, and other values give Locale.US.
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
    protected void onStart() {
        super.onStart();

        DisplayMetrics outmetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outmetrics);

        // The image box is 90% of the screen width at a 4:3 ratio; for example, a 1080 px wide
        // display gives 972 by 729 px.
        int width = (int) (outmetrics.widthPixels * 0.9f);
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = (int) (width * 0.75f);

        // Asks for the default, address, overview and first image fields of this one content ID in
        // JSON form.
        urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/"
                + LANGUAGE_SERVICE
                + "/detailCommon?ServiceKey="
                + TOURAPI_KEY+"&contentId="
                +extraContentID
                +"&defaultYN=Y&addrinfoYN=Y&overviewYN=Y&firstImageYN=Y&MobileOS=AND&MobileApp=K-Fi&_type=json";

        // A new thread is started per onStart, so returning to the activity fetches and redraws
        // again.
        RequestTourThread thread = new RequestTourThread();
        thread.start();
    }

    /**
     * Blocking download and decode, called from LoadImageFromUrl's background step. Returns null
     * when the URL is malformed or the stream cannot be read, and that null is passed on to the
     * view.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL newurl = new URL(url);
            try (InputStream in = newurl.openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (MalformedURLException e) {
            Log.d("Error", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    private class LoadImageFromUrl extends AsyncTask<Object, Void, Bitmap> {
        ImageView ivPreview = null;

        @Override
        protected Bitmap doInBackground(Object... params) {
            this.ivPreview = (ImageView)params[0];
            String url = (String)params[1];
            return loadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            ivPreview.setImageBitmap(result);
        }
    }


    class RequestTourThread extends Thread {
        @Override
        public void run() {
            try {

                StringBuilder output_builder = new StringBuilder();

                URL url = new URL(urlStr);
                // The service key is masked so it does not end up in the log
                Log.d("TourDetail", urlStr.replace(TOURAPI_KEY, "***"));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setUseCaches(false);
                // Only the connection phase is limited, to 25 seconds.
                conn.setConnectTimeout(25000);

                int rescode = conn.getResponseCode();
                // On any status other than 200 the builder stays empty, so the JSON parse below
                // throws and the screen keeps its initial content.
                if (rescode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    for (; ; ) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines are rejoined with newlines, which the JSON parser treats as
                        // whitespace.
                        output_builder.append(line + "\n");
                    }
                    reader.close();
                }
                conn.disconnect();

                Log.d("JSON", "ResponseCode : " + rescode);

                String output = output_builder.toString();
                Log.d("JSON", output_builder.toString());


                try {

                    // Walks response, body, items, item. If any level is absent, the outer catch
                    // ends the run without calling printTour.
                    JSONObject item = new JSONObject(output);

                    item = item.getJSONObject("response");
                    item = item.getJSONObject("body");
                    item = item.getJSONObject("items");
                    item = item.getJSONObject("item");

                    strTitle = extraTitle;

                    // Each field is read on its own, so one missing key falls back to the nodata
                    // string without losing the others. The label is set before the lookup so it
                    // still shows in that case.
                    try {
                        strViewA1 = getResources().getString(R.string.string_detail_address);
                        strViewB1 = item.getString("addr1");
                    } catch (JSONException e) {
                        strViewB1 = getResources().getString(R.string.string_detail_nodata);
                    }

                    try {
                        strViewA2 = getResources().getString(R.string.string_detail_homepage);
                        strViewB2 = item.getString("homepage");
                    } catch (JSONException e) {
                        strViewB2 = getResources().getString(R.string.string_detail_nodata);
                    }

                    try {
                        strViewA3 = getResources().getString(R.string.string_detail_overview);
                        strViewB3 = item.getString("overview");
                    } catch (JSONException e) {
                        strViewB3 = getResources().getString(R.string.string_detail_nodata);
                    }

                    try {
                        strViewA4 = getResources().getString(R.string.string_detail_telephone);
                        strViewB4 = item.getString("tel");
                    } catch (JSONException e) {
                        strViewB4 = getResources().getString(R.string.string_detail_nodata);
                    }

                    try {
                        // No Image is a sentinel checked by printTour to show the bundled noimage
                        // drawable instead of downloading.
                        imageURL = item.getString("firstimage");
                    } catch (JSONException e) {
                        imageURL = "No Image";
                    }

                    // Reached only when the item object was found and every field has been set, so
                    // the posted runnable sees a complete set of strings.
                    printTour();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called from the worker thread, so all view updates are wrapped in a runnable posted to
     * uiHandler.
     */
    private void printTour() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Load Title
                textTitle.setText(strTitle);

                // Load image
                if (imageURL.equals("No Image")) {
                    imageView.setImageResource(R.drawable.noimage);
                } else {
                    // Each call creates a new task, since an AsyncTask instance can be executed
                    // only once.
                    new LoadImageFromUrl().execute(imageView, imageURL);
                }

                //Load textViews
                textViewA1.setText(strViewA1);
                textViewA2.setText(strViewA2);
                textViewA3.setText(strViewA3);
                textViewA4.setText(strViewA4);

                textViewB1.setText(strViewB1);
                // Homepage and overview pass through Html.fromHtml, so markup in these values
                // renders as formatted text rather than raw tags.
                textViewB2.setText(Html.fromHtml(strViewB2));
                textViewB3.setText(Html.fromHtml(strViewB3));
                textViewB4.setText(strViewB4);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int curId = item.getItemId();

        switch(curId)
        {
            // The toolbar up arrow, enabled in onCreate, behaves like the back key.
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
