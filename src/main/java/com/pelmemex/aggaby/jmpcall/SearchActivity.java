/*
 * Lets the user search a remote tour-information REST service by keyword, lists the matching
 * places and opens a detail screen on tap. onCreate applies the saved language, then takes the
 * service path name from getLanguage, which falls back on the device locale when no language was
 * saved. onClickSearch writes the request URL into the shared urlStr field and starts a
 * RequestTourThread. That thread downloads and parses the JSON off the main thread and hands the
 * places to printTour, which posts to the UI thread to refill items, the list SearchAdapter reads.
 * Row thumbnails load asynchronously through LoadImageFromUrl.
 */
package com.pelmemex.aggaby.jmpcall;

import android.app.Activity;
import android.content.ComponentName;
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    EditText searchKeyword;
    SearchAdapter searchAdapter;
    private static final String TOURAPI_KEY = "YOUR_TOURAPI_KEY";

    ListView listView;

    /**
     * Written by onClickSearch just before it starts a worker thread, and read by that thread in
     * run().
     */
    String urlStr;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    Handler uiHandler = new Handler();

    /**
     * Rows shown by SearchAdapter, in the order the service returned them.
     */
    ArrayList<FreeWifiLocation> items = new ArrayList<>();

    /**
     * Service path segment chosen once in onCreate, such as EngService. It goes into every request
     * URL and is also passed to the detail screen.
     */
    String  LANGUAGE_SERVICE;

    /**
     * Overwritten by getLanguage each time it reads the preference.
     */
    int sel_language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView so the inflated views use the chosen locale.
        changeLanguage();

        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Computed only here, so a language saved elsewhere reaches the search URL only when the
        // activity is created again.
        LANGUAGE_SERVICE = getLanguageService(getLanguage());


        listView = (ListView) findViewById(R.id.listView);
        searchKeyword = (EditText) findViewById(R.id.editSearch);

        searchAdapter = new SearchAdapter();

        listView.setOnItemClickListener(this);
        listView.setAdapter(searchAdapter);
    }

    /**
     * Same code-to-Locale mapping as in PositionActivity. A code of 0 keeps the current
     * configuration, and values outside 1 to 9 apply Locale.US.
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

    /**
     * Turns a language code from getLanguage into the service path segment used in the request
     * URL. For example, 3 gives ChtService, and any unknown code, 0 included, gives EngService.
     */
    public String getLanguageService(int cur_language){

        String service = null;

        switch (cur_language) {
            case 1:
                service = "EngService";
                break;

            case 2:
                service = "ChsService";
                break;

            case 3:
                service = "ChtService";
                break;

            case 4:
                service = "JpnService";
                break;

            case 5:
                service = "FreService";
                break;

            case 6:
                service = "GerService";
                break;

            case 7:
                service = "RusService";
                break;

            case 8:
                service = "SpnService";
                break;

            case 9:
                service = "KorService";
                break;

            default:
                service = "EngService";
                break;
        }

        return service;
    }

    /**
     * Returns the saved code when it is not 0. Otherwise it derives a code from the current
     * resource locale: zh_CN gives 2, zh_TW or zh_HK give 3, ko gives 9, and a language with no
     * case, such as it, keeps the starting value 1.
     */
    public int getLanguage(){
        int ret=1;
        SharedPreferences pref = getSharedPreferences("settings",Activity.MODE_PRIVATE);
        sel_language = pref.getInt("sel_language",0);

        Log.d("SharedPreferences","get sel_language : " + sel_language );

        if(sel_language == 0) {
            //언어 정보 사용 안할때...
            Locale curlocale = getResources().getConfiguration().locale;
            String country = curlocale.getCountry();
            String language = curlocale.getLanguage();

            switch (language) {
                case "en":
                    ret = 1;
                    break;
                case "zh":
                    if(country.equals("CN")){
                        ret = 2; // Chinese
                    }
                    else{
                        ret = 3; // Taiwain
                    }
                    break;
                case "ja":
                    ret = 4;
                    break;
                case "fr":
                    ret = 5;
                    break;
                case "de":
                    ret = 6;
                    break;
                case "ko":
                    ret = 9;
                    break;
                case "ru":
                    ret = 7;
                    break;
                case "es":
                    ret = 8;
                    break;
            }
        }
        else
        {
            //언어 정보 사용....
            ret = sel_language;
        }

        return ret;
    }
    /**
     * Opens DetailViewActivity through an explicit component name, passing the row's title, the
     * contentid read from the JSON and the service name in use.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        FreeWifiLocation data = (FreeWifiLocation) parent.getItemAtPosition(position);
        String title = data.getTitle();
        String contentID = data.getContentID();
        Intent intent = new Intent();
        ComponentName name = new ComponentName("com.pelmemex.aggaby.jmpcall", "com.pelmemex.aggaby.jmpcall.DetailViewActivity");
        intent.setComponent(name);
        intent.putExtra("Title", title);
        intent.putExtra("ContentID",contentID);
        intent.putExtra("LANGUAGE_SERVICE",LANGUAGE_SERVICE);
        startActivity(intent);
    }

    // 서치 버튼 클릭시 동작.
    public void onClickSearch(View v){
        // Percent-encodes the text as UTF-8 so that spaces and non-ASCII characters survive in the
        // query string. For example, "seoul tower" becomes seoul+tower.
        String input = String.valueOf(searchKeyword.getText());
        String keyword = null;
        try {
            keyword = URLEncoder.encode(input,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Both branches build the same URL form. It always requests page 1 with at most 50 rows
        // and asks for _type=json, which is the format the parser in RequestTourThread reads.
        if(LANGUAGE_SERVICE.equals("KorService")) {
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + "KorService" + "/searchKeyword?ServiceKey=" + TOURAPI_KEY + "&keyword=" + keyword + "&MobileOS=AND&MobileApp=K-Fi&numOfRows=50" + "&pageNo=1" + "&_type=json";
        }
        else{
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE + "/searchKeyword?ServiceKey=" + TOURAPI_KEY + "&keyword=" + keyword + "&MobileOS=AND&MobileApp=K-Fi&numOfRows=50" + "&pageNo=1" + "&_type=json";
        }
        // Each tap starts a new thread for the network call, so the main thread is not blocked,
        // and results arrive later through printTour.
        RequestTourThread thread = new RequestTourThread();
        thread.start();

        // Hides the soft keyboard once the search is sent, so the result list is visible.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchKeyword.getWindowToken(), 0);
    }

    class RequestTourThread  extends Thread{
        /**
         * Staging list filled by this worker thread alone. items is what the adapter shows, and it
         * is changed only inside the posted runnable.
         */
        ArrayList<FreeWifiLocation> itemsLocation = new ArrayList<>();

        /**
         * Reads the whole response body, then parses response.body.items.item, which may be an
         * array of places or a single object. Each place needs title and contentid, while addr1,
         * mapx/mapy and the images are optional, and places without coordinates are dropped. A
         * JSON failure returns without calling printTour, so the rows already shown stay; any
         * other exception is only printed.
         */
        public void run(){
            try{
                StringBuilder outputBuilder = new StringBuilder();
                URL url = new URL(urlStr);
                // 서비스 키는 로그에 남기지 않음.
                Log.d("Tour", urlStr.replace(TOURAPI_KEY, "***"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                // Only the connect timeout is set; reading the body uses the platform default.
                conn.setConnectTimeout(15000);
                // On any status other than 200 the body stays empty, so new JSONObject("") throws
                // below and the run ends without touching the list.
                int rescode = conn.getResponseCode();

                if(rescode==HttpURLConnection.HTTP_OK)
                {
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    while(true)
                    {
                        String line = reader.readLine();
                        if(line==null)
                        {
                            break;
                        }
                        // readLine strips line endings, so a newline is appended to keep the
                        // body's line structure.
                        outputBuilder.append(line+ "\n");
                    }
                    reader.close();
                }
                conn.disconnect();
                Log.d("JSON", "ResponseCode : " + rescode);
                String output = outputBuilder.toString();
                Log.d("JSON", outputBuilder.toString());
                JSONObject json = null;
                JSONArray jArr = null;
                JSONObject jitems = null;
                String title = null;
                int i = 0;
                String longitude ="";
                String latitude = "";
                String address = "";
                String contentID = "";
                String distance = "0"; //미구현 거리.
                String image1 = "No Image";
                String image2 = "No Image";
                int total=0;


                try {
                    itemsLocation.clear();

                    JSONObject jresult = new JSONObject(output); // 전체
                    JSONObject jresponse = jresult.getJSONObject("response"); // Response Object
                    JSONObject jbody = jresponse.getJSONObject("body"); // Body Object

                    // item get 시도...
                    try{ jitems = jbody.getJSONObject("items"); }catch(JSONException e){};

                    if(jitems != null)//"items"가 있는 경우 배열로 가져오기 시도함.
                    {
                        try{ jArr = jitems.getJSONArray("item"); }catch(JSONException e){};//하나만 있을 때는 여기서 error 발생됨.

                        try{ json = jitems.getJSONObject("item"); }catch(JSONException e){};//하나만 있을 때를 위한 거임.
                    }
                    // 하나만 있을 때.
                    if(json!= null){
                        title = json.getString("title");
                        address = "No Data";
                        try{address = json.getString("addr1");}catch(JSONException e){};
                        longitude = "";
                        // Longitude is reset first so a value from the previous place can't carry
                        // over. If either mapy or mapx is missing, the catch empties latitude and
                        // the check below skips the place.
                        try{latitude = json.getString("mapy");longitude = json.getString("mapx");}catch(JSONException e) {latitude = "";}
                        contentID = json.getString("contentid");
                        // If firstimage2 is missing, both images fall back to No Image even when
                        // firstimage was found, because the adapter decides on image2 alone.
                        try{image1 = json.getString("firstimage"); image2 = json.getString("firstimage2");}catch(JSONException e){image1 = "No Image"; image2 = "No Image";}
                        if(!latitude.isEmpty())
                        {
                            Log.d("Position","title : " + title + "latitude :"+ latitude + " longitude :" + longitude);
                            // mapy is the latitude and mapx the longitude. A non-numeric value
                            // makes Double.valueOf throw, which ends the whole run in the outer
                            // catch.
                            double dlat = Double.valueOf(latitude);
                            double dlon = Double.valueOf(longitude);
                            int grade = 0;
                            // Type 1 makes the adapter show the noimage placeholder instead of
                            // signal2 when the place has no picture.
                            FreeWifiLocation tourItem = new FreeWifiLocation(title,address,dlat,dlon, contentID, distance, image1, image2, grade);
                            tourItem.setType(1); // 주변 관광지
                            itemsLocation.add(tourItem);
                        }
                    }
                    else if(jArr!=null){
                        total = jArr.length();
                        // Repeats the single-object steps for each array element, so a change to
                        // the field handling must be made in both branches.
                        for(i=0;i<total ;i++){
                            json = jArr.getJSONObject(i);
                            title = json.getString("title");
                            address = "No Data";
                            try{address = json.getString("addr1");}catch(JSONException e){};
                            longitude = "";
                            try{latitude = json.getString("mapy");longitude = json.getString("mapx");}catch(JSONException e) {latitude = "";}
                            contentID = json.getString("contentid");
                            try{image1 = json.getString("firstimage"); image2 = json.getString("firstimage2");}catch(JSONException e){image1 = "No Image"; image2 = "No Image";}
                            if(!latitude.isEmpty())
                            {
                                Log.d("Position","title : " + title + "latitude :"+ latitude + " longitude :" + longitude);
                                double dlat = Double.valueOf(latitude);
                                double dlon = Double.valueOf(longitude);
                                int grade = 0;
                                FreeWifiLocation tourItem = new FreeWifiLocation(title,address,dlat,dlon, contentID, distance, image1, image2, grade);
                                tourItem.setType(1); // 주변 관광지
                                itemsLocation.add(tourItem);
                            }
                        }
                    }

                } catch(JSONException e){
                    e.printStackTrace();
                    return;
                }
                // Reached only when parsing succeeded; the staging list is handed over for the UI
                // thread to copy.
                printTour(itemsLocation);

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Blocks while it fetches and decodes the image, so it is called from the AsyncTask's
     * background method. It returns null on a malformed URL, on an I/O error, or when
     * BitmapFactory cannot decode the data.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL newurl = new URL(url);
            // try-with-resources closes the stream even when decoding throws.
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


    //AsyncTask 상속받아 이미지 가져오는 function.
    private class LoadImageFromUrl extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute, which the framework runs afterwards on
         * the UI thread.
         */
        ImageView ivPreview = null;

        @Override
        protected Bitmap doInBackground(Object... params) {

            // Callers must pass the ImageView first and the URL string second, or the casts fail.
            this.ivPreview = (ImageView) params[0];

            String url = (String) params[1];

            return loadBitmap(url);
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // A null result from a failed load clears the image.
            ivPreview.setImageBitmap(result);
        }
    }
    /**
     * Posts to the UI thread so that items and the adapter change only there. A non-empty result
     * replaces every current row; an empty one keeps the old rows and shows a toast.
     */
    private void printTour(final ArrayList<FreeWifiLocation> itemsLocation) {
        uiHandler.post(new Runnable(){
            @Override
            public void run(){

                if(itemsLocation.size()>0) {
                    items.clear();
                    // Tells the list its old rows are gone before the new ones are copied in and
                    // announced with notifyDataSetChanged.
                    searchAdapter.notifyDataSetInvalidated();

                    for(int i=0;i<itemsLocation.size();i++)
                    {
                        FreeWifiLocation item = itemsLocation.get(i);
                        items.add(item);
                    }
                    searchAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.string_no_search),Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Reads items directly, and each row's position doubles as its id.
     */
    class SearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new SearchItemView is inflated on every call and convertView is not used, so each
            // bind of a row with a picture starts its own image load.
            SearchItemView itemView = new SearchItemView(getApplicationContext());
            FreeWifiLocation curitems = items.get(position);
            itemView.setTitle(curitems.getTitle());
            itemView.setAddress(curitems.getAddress());

            ImageView rowImage = itemView.getImgView();

            // Rows whose image2 holds the No Image marker get a bundled drawable: noimage for
            // places of type 1 and signal2 for any other type. Other rows fetch the thumbnail in
            // the background and set it when it arrives.
            if(curitems.getImage2().equals("No Image")){

                if(curitems.getType()==1)
                    rowImage.setImageResource(R.drawable.noimage);
                else
                    rowImage.setImageResource(R.drawable.signal2);
            }
            else
                new LoadImageFromUrl().execute(rowImage,  curitems.getImage2());

            return itemView;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int curId = item.getItemId();

        switch (curId){

            // The up arrow acts like the back button, and the item is still passed to the
            // superclass.
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
