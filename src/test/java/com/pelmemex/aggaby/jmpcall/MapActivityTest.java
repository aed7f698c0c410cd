/*
 * Tests the map screen's location handling, its place and Wi-Fi searches, and its marker panel.
 * The travel-data server is started as a proxy per test. open() seeds the language and location
 * permissions, fix() feeds a GPS position, and press() clicks a search button and waits for the
 * request thread. titles() and assertCamera() then read the map state the searches produced.
 * Language 1 gives English results from EngService and 9 Korean ones from KorService.
 */
package com.pelmemex.aggaby.jmpcall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelmemex.aggaby.stubs.TravelServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Before
    public void start() throws Exception { TravelServer.startAsProxy(0); }

    @After
    public void stop() { TravelServer.stop(); }

    /**
     * Granting both location permissions before the screen is built lets it turn on the
     * my-location layer and register for updates during setup.
     */
    static MapActivity open(int language) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("sel_language", language).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    static void fix(MapActivity a, double lat, double lon) {
        // Advances Robolectric's clock by 11 s before each fix, so every simulated fix carries a
        // later timestamp than the one before. The idle() then delivers it to the screen's
        // listener on the main looper.
        SystemClock.sleep(11000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(a.manager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button and waits for its request thread, then runs what it posted. */
    static void press(MapActivity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        // getAllStackTraces lists only live threads, so a thread that has already finished is
        // simply not joined. Joining every request thread of either kind also covers two searches
        // running at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MapActivity.RequestTourThread || t instanceof MapActivity.RequestWiFiThread) t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person's tap on the map view, dx/dy pixels from its centre. */
    static void tap(MapActivity a, float dx, float dy) {
        View v = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The centre of the map view lies under the camera target, so dx=dy=0 taps whatever marker
        // sits at the target. DOWN and UP are sent at the same instant, which is read as a click,
        // not a drag.
        float x = v.getWidth() / 2f + dx, y = v.getHeight() / 2f + dy;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String titles(MapActivity a) {
        StringBuilder s = new StringBuilder();
        // Each marker becomes "title/snippet;", in the map's marker order. For example, two places
        // give "Seoul Plaza/1001;Gwanghwamun Square/1002;". The snippet holds the content id.
        for (Marker m : a.map.getMarkers()) s.append(m.getTitle()).append('/').append(m.getSnippet()).append(';');
        return s.toString();
    }

    static void assertCamera(MapActivity a, double lat, double lon, float zoom) {
        // Coordinates are compared to 1e-9 because the camera stores doubles, but the zoom must
        // match exactly.
        assertEquals(lat, a.map.getCameraTarget().latitude, 1e-9);
        assertEquals(lon, a.map.getCameraTarget().longitude, 1e-9);
        assertEquals(zoom, a.map.getCameraZoom(), 0);
    }

    @Test
    public void firstFixMovesCameraLaterFixesOnlyMovePosition() throws Exception {
        MapActivity a = open(1);
        assertTrue(a.map.isMyLocationEnabled());
        fix(a, 37.5665, 126.978);
        // Only the first fix moves the camera, to that position at zoom 14. The Busan fix leaves
        // the camera in Seoul, but it still updates the stored position: the Wi-Fi search
        // afterwards returns the Busan result.
        assertCamera(a, 37.5665, 126.978, 14);
        fix(a, 35.1151, 129.0422);
        assertCamera(a, 37.5665, 126.978, 14);
        press(a, R.id.button4);
        assertEquals("Busan Station/1003;", titles(a));
    }

    @Test
    public void tourButtonsShowPlacesOfTheirTypeAndNoResultKeepsMarkers() throws Exception {
        MapActivity a = open(9);
        fix(a, 37.5665, 126.978);
        press(a, R.id.button1);
        assertEquals("덕수궁/126509;경복궁/126508;N서울타워/126535;", titles(a));
        // After a place search, the camera centres on the asserted result at zoom 13, one level
        // wider than the first-fix zoom.
        assertCamera(a, 37.5658, 126.9751, 13);
        press(a, R.id.button2);
        // The request URL carries longitude as mapX and latitude as mapY, here the last fix's
        // 126.978 and 37.5665. Button 2 asks for type 32 and button 3 for type 39 on the Korean
        // service.
        assertTrue(a.urlStr.contains("/KorService/locationBasedList?") && a.urlStr.contains("contentTypeId=32&mapX=126.978&mapY=37.5665"));
        press(a, R.id.button3);
        assertTrue(a.urlStr.contains("contentTypeId=39"));
        // One result comes as a single object: it shows as one marker.
        assertEquals(1, a.map.getMarkers().size());
        String shown = titles(a);
        // No places are returned around this fix, and the markers of the previous search stay on
        // the map instead of being cleared.
        fix(a, 33.5, 126.5);
        press(a, R.id.button1);
        assertEquals(shown, titles(a));

        MapActivity english = open(1);
        fix(english, 37.5665, 126.978);
        press(english, R.id.button1);
        assertEquals("Deoksugung Palace/264316;Gyeongbokgung Palace/264337;N Seoul Tower/264550;", titles(english));
        press(english, R.id.button2);
        // The English service uses different type ids for the same buttons: 80 and 82 rather than
        // 32 and 39.
        assertTrue(english.urlStr.contains("/EngService/") && english.urlStr.contains("contentTypeId=80"));
        press(english, R.id.button3);
        assertTrue(english.urlStr.contains("contentTypeId=82"));
    }

    @Test
    public void twoRequestsUnderWayShowOneResultNotAMix() throws Exception {
        MapActivity a = open(1);
        fix(a, 37.5665, 126.978);
        // This click is not waited for, so its tour thread is still running when the Wi-Fi press
        // starts. The press then joins both threads, and the map must show one complete list,
        // whichever finished last.
        a.findViewById(R.id.button1).performClick();
        press(a, R.id.button4);
        String shown = titles(a);
        assertTrue(shown, shown.equals("Seoul Plaza/1001;Gwanghwamun Square/1002;")
                || shown.equals("Deoksugung Palace/264316;Gyeongbokgung Palace/264337;N Seoul Tower/264550;"));
    }

    @Test
    public void entriesWithoutPositionAreSkipped() throws Exception {
        // A one-off local server answers every path with three items. A has no mapx/mapy, B has
        // empty ones, and C has valid coordinates.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = ("{\"response\":{\"body\":{\"items\":{\"item\":[{\"title\":\"A\",\"contentid\":\"1\"},"
                    + "{\"title\":\"B\",\"mapx\":\"\",\"mapy\":\"\",\"contentid\":\"2\"},"
                    + "{\"title\":\"C\",\"mapx\":\"127.0\",\"mapy\":\"37.0\",\"contentid\":\"3\"}]}}}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        MapActivity a = open(1);
        a.urlStr = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        // run() is called directly, so the request happens on the test thread. The idle() then
        // applies the result the thread posted to the main looper.
        a.new RequestTourThread().run();
        shadowOf(Looper.getMainLooper()).idle();
        s.stop(0);
        assertEquals("C/3;", titles(a));
        // Only C gets a marker, and the camera centres on it. mapy 37.0 becomes the latitude and
        // mapx 127.0 the longitude.
        assertCamera(a, 37.0, 127.0, 13);
    }

    @Test
    public void wifiKoreanAndEnglishAndItsPanel() throws Exception {
        MapActivity a = open(9);
        fix(a, 37.5665, 126.978);
        press(a, R.id.button4);
        assertEquals("서울광장/1001;광화문광장/1002;", titles(a));
        // After the first fix the camera sits on the fix position, so the centre tap lands on the
        // first Wi-Fi marker and opens its panel.
        tap(a, 0, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.inflateLayout).getVisibility());
        assertEquals("서울광장", a.textTitle.getText().toString());
        assertEquals("서울 중구 태평로1가 31", a.textAddr.getText().toString());
        assertEquals(R.drawable.signal2, shadowOf(a.imageView.getDrawable()).getCreatedFromResId());
        // A Wi-Fi panel's image has no detail screen behind it, so tapping it starts nothing.
        a.imageView.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        MapActivity english = open(1);
        fix(english, 37.5665, 126.978);
        press(english, R.id.button4);
        assertEquals("Seoul Plaza/1001;Gwanghwamun Square/1002;", titles(english));
        tap(english, 0, 0);
        assertEquals("Seoul Jung-gu 31 Taepyeongno 1-ga", english.textAddr.getText().toString());
    }

    @Test
    public void markerTapShowsPanelMapTapHidesItImageOpensDetail() throws Exception {
        MapActivity a = open(1);
        fix(a, 37.5665, 126.978);
        press(a, R.id.button1);
        // Moves the camera so that N Seoul Tower's marker lies under the view centre. The centre
        // tap below then hits it.
        a.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.5512, 126.9882)));
        tap(a, 0, 0);
        View panel = a.findViewById(R.id.inflateLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("N Seoul Tower", a.textTitle.getText().toString());
        assertEquals("105, Namsangongwon-gil, Yongsan-gu, Seoul", a.textAddr.getText().toString());
        assertEquals(R.drawable.noimage, shadowOf(a.imageView.getDrawable()).getCreatedFromResId());
        // A tap 150 px right and up of the centre hits no marker and hides the panel with
        // INVISIBLE, not GONE.
        tap(a, 150, -150);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        a.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.5658, 126.9751)));
        // A tap a few pixels off the marker's centre still counts as tapping it.
        tap(a, 10, 5);
        assertEquals("Deoksugung Palace", a.textTitle.getText().toString());
        a.imageView.performClick();
        // The detail intent carries exactly the three extras that DetailViewActivity reads.
        // LANGUAGE_SERVICE follows the language stored by open(), here 1.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelmemex.aggaby.jmpcall.DetailViewActivity", next.getComponent().getClassName());
        assertEquals("Deoksugung Palace", next.getStringExtra("Title"));
        assertEquals("264316", next.getStringExtra("ContentID"));
        assertEquals("EngService", next.getStringExtra("LANGUAGE_SERVICE"));
    }
}
