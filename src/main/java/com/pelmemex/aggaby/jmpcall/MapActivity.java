/*
 * Shows a map centred on the device's location and, on button taps, fetches nearby places from a
 * tour REST service (first three buttons, differing only in content type) or a Wi-Fi access point
 * JSON service (fourth button), then draws them as markers. GPS and network fixes write mylatitude
 * and mylongitude, which the button handlers put into the shared urlStr field. A background thread
 * reads urlStr, parses the reply into its own list and posts it to a main-thread Handler, which
 * replaces itemArrayList and redraws every marker. Tapping a marker finds its item by the content
 * ID stored in the marker snippet and fills an inflated info panel. Tapping the panel image opens
 * a detail activity for tour items. The language saved in the "settings" preferences sets both the
 * UI locale, applied before setContentView, and the service path segment.
 */
package com.pelmemex.aggaby.jmpcall;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity {

    /**
     * Obtained once in onCreate and used directly by the listeners, lifecycle methods and marker
     * drawing, so all of them assume it is non-null.
     */
    GoogleMap map;
    /**
     * Looked up in onCreate but not used in this class.
     */
    Button btn1, btn2, btn3, btn4;
    TextView textTitle;
    TextView textAddr;
    ImageView imageView;

    //////////////////////////////////////////////////////////////////
    //
    // Location Info
    //
    //////////////////////////////////////////////////////////////////
    LocationManager manager;
    /**
     * One instance is registered with both providers, so a single removeUpdates(listener) in
     * onPause stops both.
     */
    MyLocationListener listener;
    /**
     * Both coordinates stay 0.0 until the first fix arrives, and the button handlers put whatever
     * they hold into the request URL.
     */
    double mylatitude;
    double mylongitude;
    /**
     * Lets only the first fix move the camera, so later fixes update the coordinates without
     * pulling the view away from where the user has panned.
     */
    boolean bFirst = true;
    //////////////////////////////////////////////////////////////////
    //
    // TourAPI Info
    //
    //////////////////////////////////////////////////////////////////
    private static final String TOURAPI_KEY = "YOUR_TOURAPI_SERVICE_KEY";
    /**
     * Set once in onCreate. It is the path segment of the tour URLs, is compared with "KorService"
     * to pick content type ids and Korean or English Wi-Fi fields, and is passed on to the detail
     * activity.
     */
    String LANGUAGE_SERVICE;
    /**
     * Written on the UI thread by the button handlers and read when a request thread starts
     * running, so a second tap before that read can change the URL the first thread uses.
     */
    String urlStr;
    /**
     * Written by getLanguage; changeLanguage reads the same preference into a local of the same
     * name instead.
     */
    int sel_language;

    /**
     * Cleared by each button handler, replaced as a whole by printWifi or printTour on the main
     * thread, and searched by the marker click listener.
     */
    ArrayList<FreeWifiLocation> itemArrayList = new ArrayList<FreeWifiLocation>();
    /**
     * The three handlers are created with the activity on the main thread, so they all run posted
     * work on the main looper and can touch views and the map.
     */
    Handler handler = new Handler();
    Handler uiHandler = new Handler();
    Handler markerHandler = new Handler();

    /**
     * These three hold the last tapped marker's data and are read by onClickImage; extraType is 1
     * for tour items and 0 for Wi-Fi items, as set by the request threads.
     */
    String extraTitle;
    String extraContentID;
    int extraType;

    LayoutInflater inflater;
    /**
     * Stays null until the first marker tap, so the panel layout is inflated only once and reused
     * afterwards.
     */
    View inflateview = null;
    /**
     * The matched item is kept in a field so the Runnable posted from the marker listener can read
     * it.
     */
    FreeWifiLocation content = null;

    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale must be changed before setContentView so that the layout's strings resolve in
        // the chosen language.
        changeLanguage();
        setContentView(R.layout.activity_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getLanguage returns the saved index or one derived from the system locale, and
        // getLanguageService turns it into the service name; e.g. a device set to zh-TW with no
        // saved choice gives 3 and then "ChtService".
        LANGUAGE_SERVICE = getLanguageService(getLanguage());
        //////////////////////////////////////////////////////////////
        //
        // Get User Current Location info
        //
        //////////////////////////////////////////////////////////////

        // Service Provider
        manager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // The listener is only created here; onResume registers it and onPause removes it.
        listener = new MyLocationListener();

        //////////////////////////////////////////////////////////////
        //
        // Get Google Map fragment
        //
        //////////////////////////////////////////////////////////////
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        map = mapFragment.getMap();

        //////////////////////////////////////////////////////////////
        //
        // Get Button
        //
        //////////////////////////////////////////////////////////////
        btn1 = (Button)findViewById(R.id.button1);
        btn2 = (Button)findViewById(R.id.button2);
        btn3 = (Button)findViewById(R.id.button3);
        btn4 = (Button)findViewById(R.id.button4);

        // Used only for app indexing, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        //////////////////////////////////////////////////////////////
        //
        // Inflate Layout
        //
        //////////////////////////////////////////////////////////////
        final LinearLayout inflatedLayout = (LinearLayout)findViewById(R.id.inflateLayout);
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        //////////////////////////////////////////////////////////////
        //
        // Marker Listener
        //
        //////////////////////////////////////////////////////////////
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The camera pans to the marker without changing zoom.
                LatLng curPoint = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                String title = marker.getTitle();
                // The snippet carries the content ID that printWifi and printTour put there, which
                // is the key used to find the item.
                String contentID = marker.getSnippet();
                map.animateCamera(CameraUpdateFactory.newLatLng(curPoint));

                // Linear search. content is left non-null only on a match; if nothing matches, the
                // else branch on the last item leaves it null. With three items and a match at
                // index 1, the loop breaks with content holding item 1.
                for(int i=0; i<itemArrayList.size(); i++) {
                    content = itemArrayList.get(i);
                    if(content.getContentID().equals(contentID)) {
                        extraContentID = contentID;
                        extraTitle = title;
                        extraType = content.getType();
                        break;
                    } else {
                        content = null;
                    }
                }
                if(content != null) {
                    if(inflateview == null) {
                        // Because a root is given, the layout is attached to inflatedLayout, which
                        // is why the views can then be found through the activity's findViewById.
                        inflateview = inflater.inflate(R.layout.inflate_map, inflatedLayout);
                        imageView = (ImageView) findViewById(R.id.imageView);
                        textTitle = (TextView) findViewById(R.id.textView4);
                        textAddr = (TextView) findViewById(R.id.textView5);
                    }

                    // The Runnable runs later on the main thread and reads the shared content
                    // field at that moment, not at the time of the tap.
                    markerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // "No Image" is the value the tour thread stores when image fields are
                            // missing; tour items (type 1) then get one placeholder, all other
                            // items another.
                            if(content.getImage2().equals("No Image")) {
                                if(content.getType()==1) {
                                    imageView.setImageResource(R.drawable.noimage);
                                } else {
                                    imageView.setImageResource(R.drawable.signal2);
                                }
                            } else {
                                // The download runs on a background thread and the bitmap is set
                                // when it finishes.
                                new LoadImageFromUrl().execute(imageView, content.getImage2());
                            }
                            Log.d("Tour",content.getImage2());
                            textTitle.setText(content.getTitle());
                            textAddr.setText(content.getAddress());
                        }
                    });
                    inflatedLayout.setVisibility(View.VISIBLE);
                }

                // Returning true consumes the event, so the map's default marker behaviour does
                // not run; the camera pan above replaces it.
                return true;
            }
        });

        //////////////////////////////////////////////////////////////
        //
        // Map Listener
        //
        //////////////////////////////////////////////////////////////
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map hides the panel; INVISIBLE keeps its space in the layout.
                inflatedLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Index 0 means follow the system locale, so nothing is changed. Indices 1 to 9 use the same
     * order as getLanguage and getLanguageService, and any other non-zero value keeps the
     * Locale.US default.
     */
    public void changeLanguage() {
        // 해당 화면의 언어설정은 설정에서 바꾼대로 표시되도록 한다.
        SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
        int sel_language = pref.getInt("sel_language", 0);
        if(sel_language!=0) {
            Locale targetLocale = Locale.US;
            switch (sel_language) {
                case 1:
                    targetLocale = Locale.US;
                    break;
                case 2:
                    targetLocale = Locale.CHINA;
                    break;
                case 3:
                    targetLocale = Locale.TAIWAN;
                    break;
                case 4:
                    targetLocale = Locale.JAPANESE;
                    break;
                case 5:
                    targetLocale = Locale.FRENCH;
                    break;
                case 6:
                    targetLocale = Locale.GERMAN;
                    break;
                case 7:
                    targetLocale = new Locale("ru", "RU");
                    break;
                case 8:
                    targetLocale = new Locale("es", "ES");
                    break;
                case 9:
                    targetLocale = Locale.KOREAN;
                    break;
            }
            Configuration config = new Configuration();
            config.locale = targetLocale;
            // Updates this app's resources so later inflation and string lookups use the new
            // locale.
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Unknown indices, including 0, fall back to "EngService", so the result is never empty.
     */
    public String getLanguageService(int code) {
        String ret = "";
        switch(code) {
            case 1: ret = "EngService"; break;
            case 2: ret = "ChsService"; break;
            case 3: ret = "ChtService"; break;
            case 4: ret = "JpnService"; break;
            case 5: ret = "FreService"; break;
            case 6: ret = "GerService"; break;
            case 7: ret = "RusService"; break;
            case 8: ret = "SpnService"; break;
            case 9: ret = "KorService"; break;
            default: ret = "EngService"; break;
        }
        return ret;
    }
    /**
     * A saved non-zero index is returned as is. Otherwise the system locale's language decides,
     * and any unlisted language gives 1.
     */
    public int getLanguage() {
        int ret = 1;

        SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
        sel_language = pref.getInt("sel_language", 0);
        Log.d("SharedPreferences","get sel_language : " + sel_language);
        if(sel_language==0) {
            String country;
            String language;
            Locale locale = getResources().getConfiguration().locale;
            country = locale.getCountry();
            language = locale.getLanguage();
            switch (language) {
                case "en":
                    ret = 1; //영어
                    break;
                case "zh":
                    // Only mainland China maps to 2; any other Chinese country, e.g. zh-HK, gives
                    // 3.
                    if (country.equals("CN")) {
                        ret = 2; //북경어
                    } else {
                        ret = 3; //대만어
                    }
                    break;
                case "ja":
                    ret = 4; //일본
                    break;
                case "fr":
                    ret = 5; //프랑스
                    break;
                case "de":
                    ret = 6; //독일
                    break;
                case "ru":
                    ret = 7; //러시아
                    break;
                case "es":
                    ret = 8; //스페인
                    break;
                case "ko":
                    ret = 9; //한국
                    break;
            }
        } else {
            ret = sel_language;
        }

        return ret;
    }

    /**
     * Called from LoadImageFromUrl off the main thread. It returns null on a malformed URL, an I/O
     * error, or data BitmapFactory cannot decode; try-with-resources closes the stream in every
     * case.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        try
        {
            URL aURL = new URL(url);
            try (InputStream in = aURL.openConnection().getInputStream()) {
                bm = BitmapFactory.decodeStream(in);
            }
        } catch (MalformedURLException e) {
            Log.d("Error", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is connected before the indexing action starts; onStop ends the action before
        // disconnecting, mirroring this order.
        client.connect();

        int hasFineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if(hasFineLocationPermission!= PackageManager.PERMISSION_GRANTED&&
                hasCoarseLocationPermission!= PackageManager.PERMISSION_GRANTED) {

        }

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Map Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.pelmemex.aggaby.jmpcall/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops both GPS and network updates together with the my-location layer; onResume turns
        // both back on.
        if(manager!=null) {
            manager.removeUpdates(listener);
        }
        map.setMyLocationEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here means updates run only while the activity is in the foreground.
        requestMyLocation();
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Map Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.pelmemex.aggaby.jmpcall/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Zooms to level 14 on the first fix only; the double arguments are boxed to Double on the way
     * in.
     */
    private void showCurrentMap(Double latitude, Double longitude) {
        if(bFirst) {
            bFirst = false;
            LatLng curPoint = new LatLng(latitude,longitude);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(curPoint, 14));
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // 위치 정보 요청 메서드
    //
    ////////////////////////////////////////////////////////////////////////////////
    public void requestMyLocation() {
        // With 10000 ms and a distance of 0, updates are limited by time only. Both providers feed
        // the same listener, so whichever reports last sets the coordinates.
        long minTime = 10000;
        float minDistance = 0;

        // Called from onResume on the main thread without a looper argument, so fixes are
        // delivered on the main thread, the same thread that reads them in the button handlers.
        manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                minTime,
                minDistance,
                listener
        );
        manager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                minTime,
                minDistance,
                listener
        );
    }
    ////////////////////////////////////////////////////////////////////////////////
    //
    // Button Event Handler
    //
    ////////////////////////////////////////////////////////////////////////////////
    public void onClickbtn1(View v) {
        // The old list is dropped before the request is sent; the markers stay until a non-empty
        // result replaces them.
        itemArrayList.clear();

        if(LANGUAGE_SERVICE.equals("KorService")) {
            // mapX takes the longitude and mapY the latitude. numOfRows=50 with pageNo=1 means at
            // most 50 results, and no further pages are requested. The Korean service and the
            // other language services use different contentTypeId values.
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE + "/locationBasedList?ServiceKey="
                    + TOURAPI_KEY + "&contentTypeId=12&mapX="+mylongitude+"&mapY="+ mylatitude +"&radius=10000&listYN=Y" +
                    "&MobileOS=AND&MobileApp=K-Fi&arrange=E&numOfRows=50&pageNo=1&_type=json";

        } else {
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE +  "/locationBasedList?ServiceKey="
                    + TOURAPI_KEY + "&contentTypeId=76&mapX="+mylongitude+"&mapY="+ mylatitude +"&radius=10000&listYN=Y" +
                    "&MobileOS=AND&MobileApp=K-Fi&arrange=E&numOfRows=50&pageNo=1&_type=json";
        }
        // Each tap starts a new thread, which reads urlStr when it runs.
        RequestTourThread thread = new RequestTourThread();
        thread.start();
    }

    /**
     * Same flow as onClickbtn1, with a different pair of content type ids.
     */
    public void onClickbtn2(View v) {
        itemArrayList.clear();

        if(LANGUAGE_SERVICE.equals("KorService")) {
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE + "/locationBasedList?ServiceKey="
                    + TOURAPI_KEY + "&contentTypeId=32&mapX="+mylongitude+"&mapY="+ mylatitude +"&radius=10000&listYN=Y" +
                    "&MobileOS=AND&MobileApp=K-Fi&arrange=E&numOfRows=50&pageNo=1&_type=json";

        } else {
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE +  "/locationBasedList?ServiceKey="
                    + TOURAPI_KEY + "&contentTypeId=80&mapX="+mylongitude+"&mapY="+ mylatitude +"&radius=10000&listYN=Y" +
                    "&MobileOS=AND&MobileApp=K-Fi&arrange=E&numOfRows=50&pageNo=1&_type=json";
        }
        RequestTourThread thread = new RequestTourThread();
        thread.start();
    }
    /**
     * Same flow as onClickbtn1, with a third pair of content type ids.
     */
    public void onClickbtn3(View v) {
        itemArrayList.clear();

        if(LANGUAGE_SERVICE.equals("KorService")) {
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE + "/locationBasedList?ServiceKey="
                    + TOURAPI_KEY + "&contentTypeId=39&mapX="+mylongitude+"&mapY="+ mylatitude +"&radius=10000&listYN=Y" +
                    "&MobileOS=AND&MobileApp=K-Fi&arrange=E&numOfRows=50&pageNo=1&_type=json";

        } else {
            urlStr = "http://api.visitkorea.or.kr/openapi/service/rest/" + LANGUAGE_SERVICE +  "/locationBasedList?ServiceKey="
                    + TOURAPI_KEY + "&contentTypeId=82&mapX="+mylongitude+"&mapY="+ mylatitude +"&radius=10000&listYN=Y" +
                    "&MobileOS=AND&MobileApp=K-Fi&arrange=E&numOfRows=50&pageNo=1&_type=json";
        }
        RequestTourThread thread = new RequestTourThread();
        thread.start();
    }
    public void onClickbtn4(View v) {
        itemArrayList.clear();

        // The Wi-Fi query passes latitude and longitude by name together with a radius parameter
        // of 10 and no service key.
        urlStr = "http://www.umanager.kr/nms3/comm/jsonService.do?query=getOpenApInfo&latitudeInput="+mylatitude+"&longitudeInput="+ mylongitude + "&KMInput="+10;
        RequestWiFiThread thread = new RequestWiFiThread();
        thread.start();
    }

    /////////////////////////////////////////////////////////////////
    //
    // Image Layout Event
    //
    /////////////////////////////////////////////////////////////////
    public void onClickImage(View v) {
        // Only tour items (type 1) open the detail screen; taps on a Wi-Fi item's image do
        // nothing.
        if(extraType==1) {
            Intent intent = new Intent();
            // The target is named explicitly by package and class, and the detail screen receives
            // the title, content ID and language service as extras.
            ComponentName name = new ComponentName("com.pelmemex.aggaby.jmpcall", "com.pelmemex.aggaby.jmpcall.DetailViewActivity");
            intent.setComponent(name);
            intent.putExtra("Title",extraTitle);
            intent.putExtra("ContentID",extraContentID);
            intent.putExtra("LANGUAGE_SERVICE", LANGUAGE_SERVICE);
            startActivity(intent);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // TourAPI Thread
    //
    ////////////////////////////////////////////////////////////////////////////////
    class RequestTourThread extends Thread {
        // Filled by this thread alone; itemArrayList takes it on the UI thread when it is drawn.
        ArrayList<FreeWifiLocation> items = new ArrayList<FreeWifiLocation>();

        /**
         * The response is read only on HTTP 200. Any other code leaves the body empty, so the JSON
         * parse below throws, nothing is posted, and the map keeps its previous markers.
         */
        @Override
        public void run() {
            try {
                StringBuilder outputBuilder = new StringBuilder();
                URL url = new URL(urlStr);
                // the service key is masked so it does not end up in the log
                Log.d("Tour",urlStr.replace(TOURAPI_KEY, "***"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                // The connect timeout is 15 seconds.
                conn.setConnectTimeout(15 * 1000);
                int rescode = conn.getResponseCode();
                if(rescode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    for (; ; ) {
                        String line = reader.readLine();
                        if (line == null) break;
                        // Lines are joined back together with newlines before parsing.
                        outputBuilder.append(line + "\n");
                    }
                    reader.close();
                }
                conn.disconnect();
                Log.d("JSON", "ResponseCode : " + rescode);
                String output = outputBuilder.toString();
                Log.d("JSON", outputBuilder.toString());
                JSONObject json;

                try {
                    json = new JSONObject(output);
                    // Walks response, body and items. A missing level throws JSONException, which
                    // is caught below and ends the request without drawing anything.
                    json = json.getJSONObject("response");
                    json = json.getJSONObject("body");
                    json = json.getJSONObject("items");
                    // One result comes as a single object, more as an array.
                    JSONArray jArr = json.optJSONArray("item");
                    // For example, a lone item object becomes a one-element array, so the loop
                    // below handles both shapes the same way.
                    if (jArr == null) jArr = new JSONArray().put(json.getJSONObject("item"));
                    for(int i=0; i<jArr.length(); i++) {
                        // Name and address default to empty and the images to "No Image", so items
                        // missing these fields are still shown.
                        String name = "";
                        String address = "";
                        String latitude;
                        String longitude;
                        String contentID;
                        String distance = "";
                        String image1 = "No Image";
                        String image2 = "No Image";

                        json = jArr.getJSONObject(i);

                        try {
                            name = json.getString("title");
                        } catch(JSONException e) { }
                        try {
                            address = json.getString("addr1");
                        } catch(JSONException e) { }

                        // entries without position or content id are skipped
                        try {
                            latitude = json.getString("mapy");
                            longitude = json.getString("mapx");
                            contentID = json.getString("contentid");
                        } catch(JSONException e) { continue; }

                        try {
                            distance = json.getString("dist");
                        } catch(JSONException e) { }

                        // Both images are read together, so if firstimage exists but firstimage2
                        // is missing, both fall back to "No Image".
                        try {
                            image1 = json.getString("firstimage");
                            image2 = json.getString("firstimage2");
                        } catch(JSONException e) {
                            image1 = "No Image";
                            image2 = "No Image";
                        }

                        // Every item gets grade 0.
                        int grade = 0;

                        // Empty positions are skipped. Text that is not a number makes
                        // Double.valueOf throw, which the outer catch handles, dropping the whole
                        // result instead of just that entry.
                        if(!latitude.isEmpty()) {
                            Log.d("Position", "title : " + name + "latitude :" + latitude + " longitude :" + longitude);
                            double dlat = Double.valueOf(latitude);
                            double dlon = Double.valueOf(longitude);
                            FreeWifiLocation tourItem = new FreeWifiLocation(name, address, dlat, dlon, contentID, distance, image1, image2, grade);
                            // Type 1 marks a tour item for the marker panel and onClickImage.
                            tourItem.setType(1);
                            items.add(tourItem);
                        }
                    }
                    // Called even when the list is empty; printTour then leaves the map unchanged.
                    printTour(items);
                } catch(JSONException jsonError) {
                    jsonError.printStackTrace();
                }
            } catch(Exception error) {
                error.printStackTrace();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Wifi Thread
    //
    ////////////////////////////////////////////////////////////////////////////////
    class RequestWiFiThread extends Thread {
        // Filled by this thread alone; itemArrayList takes it on the UI thread when it is drawn.
        ArrayList<FreeWifiLocation> items = new ArrayList<FreeWifiLocation>();

        @Override
        public void run() {
            try {
                StringBuilder outputBuilder = new StringBuilder();
                URL url = new URL(urlStr);
                Log.d("Tour",urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                // setDoInput and setDoOutput are both set to true on this connection.
                conn.setDoOutput(true);
                conn.setConnectTimeout(15 * 1000);
                int rescode = conn.getResponseCode();
                if(rescode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    for (; ; ) {
                        String line = reader.readLine();
                        if (line == null) break;
                        outputBuilder.append(line + "\n");
                    }
                    reader.close();
                }
                conn.disconnect();
                Log.d("JSON", "ResponseCode : " + rescode);

                // the response is a bare array, so it is wrapped into an object
                String output = "{\"result\":"+outputBuilder.toString()+"}";

                try {
                    JSONObject json = new JSONObject(output);
                    JSONArray jArr = json.getJSONArray("result");

                    for(int i=0; i<jArr.length(); i++) {
                        json = jArr.getJSONObject(i);

                        String name, enname;
                        String address1, address2, address3;
                        String enaddress1, enaddress2, enaddress3;
                        String latitude;
                        String longitude;
                        String contentID;
                        String distance = "";

                        // Unlike the tour thread, each field here is required: a missing key makes
                        // get throw JSONException and drops the whole list, and a non-string value
                        // fails the cast and is caught by the outer catch.
                        name = (String) json.get("installApPlaceKr");
                        enname = (String) json.get("installApPlaceEn");
                        address1 = (String) json.get("classificationTopKr");
                        address2 = (String) json.get("classificationBottomKr");
                        address3 = (String) json.get("oldAddressKr");
                        enaddress1 = (String) json.get("classificationTopEn");
                        enaddress2 = (String) json.get("classificationBottomEn");
                        enaddress3 = (String) json.get("oldAddressEn");
                        latitude = (String) json.get("latitude");
                        longitude = (String) json.get("longitude");
                        // getString turns a numeric id into text, so seqAp may be a number or a
                        // string.
                        contentID = json.getString("seqAp");

                        int grade = 0;

                        if(!latitude.isEmpty()) {
                            Log.d("Position", "latitude :" + latitude + " longitude :" + longitude);
                            double dlat = Double.valueOf(latitude);
                            double dlon = Double.valueOf(longitude);
                            String address;
                            // The Korean service gets the Korean name and address; every other
                            // language gets the English ones. The three address parts are joined
                            // with single spaces.
                            if(LANGUAGE_SERVICE.equals("KorService")) {
                                address = address1 + " " + address2 + " " + address3;
                            } else {
                                address =
                                enaddress1 + " " + enaddress2 + " " + enaddress3;
                                name = enname;
                            }

                            // Built without image arguments and with an empty distance.
                            FreeWifiLocation freewifi = new FreeWifiLocation(name, address, dlat, dlon, contentID, distance, grade);
                            // Type 0 marks a Wi-Fi item, so onClickImage ignores it.
                            freewifi.setType(0);
                            items.add(freewifi);
                        }
                    }
                    printWifi(items);
                } catch(JSONException jsonError) {
                    jsonError.printStackTrace();
                }
            } catch(Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread through handler. An empty list leaves both the map and itemArrayList
     * as they were. map.clear removes every marker, including markers of another category, and the
     * camera goes to the first item at zoom 13. curPoint is always set because a non-empty list
     * always runs i == 0.
     */
    private void printWifi(final ArrayList<FreeWifiLocation> itemArray) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (itemArray.size() > 0) {
                    itemArrayList = itemArray;
                    FreeWifiLocation item;
                    //getPosition 이전 찍힌 마커 삭제
                    map.clear();
                    LatLng curPoint = null;
                    for (int i = 0; i < itemArray.size(); i++) {
                        item = itemArray.get(i);
                        map.addMarker(new MarkerOptions().position(
                                new LatLng(item.getLatitude(), item.getLongitude()))
                                .title(item.getTitle()).snippet(item.getContentID()));
                        if (i == 0) {
                            curPoint = new LatLng(item.getLatitude(), item.getLongitude());
                        }
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(curPoint, 13));
                }
            }
        });
    }

    /**
     * Works exactly like printWifi but posts through uiHandler, which is also on the main looper.
     * Each marker's snippet holds the content ID that the marker click listener searches for.
     */
    private void printTour(final ArrayList<FreeWifiLocation> itemArray) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (itemArray.size() > 0) {
                    itemArrayList = itemArray;
                    FreeWifiLocation item;
                    //getPosition 이전 찍힌 마커 삭제
                    map.clear();
                    LatLng curPoint = null;
                    for (int i = 0; i < itemArray.size(); i++) {
                        item = itemArray.get(i);
                        map.addMarker(new MarkerOptions().position(
                                new LatLng(item.getLatitude(), item.getLongitude()))
                                .title(item.getTitle()).snippet(item.getContentID()));
                        if (i == 0) {
                            curPoint = new LatLng(item.getLatitude(), item.getLongitude());
                        }
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(curPoint, 13));
                }
            }
        });
    }

    /**
     * Only onLocationChanged does work: it stores the fix and lets showCurrentMap centre the
     * camera the first time.
     */
    class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            mylatitude = location.getLatitude();
            mylongitude = location.getLongitude();

            showCurrentMap(mylatitude, mylongitude);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    //
    // Menu Event Handler
    //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key. The item is then still passed to the
        // superclass, whose result is returned.
        int curId = item.getItemId();
        switch(curId) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * params[0] must be the ImageView and params[1] the URL string, in the order used by the
     * marker panel; any other order fails the casts.
     */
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
}
