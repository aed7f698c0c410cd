/*
 * Checks the place detail screen against the travel-data server that each test starts as an HTTP
 * proxy and stops afterwards, so the screen's requests are answered locally. Each test opens the
 * screen through open(), which passes the three intent extras the screen reads and waits for its
 * asynchronous load. The tests then read the filled text fields and the image view directly.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.pelmemex.aggaby.stubs.TravelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelmemex.aggaby.jmpcall.SearchActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailViewActivityTest {

    @Before
    public void start() throws Exception { TravelServer.startAsProxy(0); }

    @After
    public void stop() { TravelServer.stop(); }

    /**
     * The extras carry the language service, content id and title, the same keys MapActivity puts
     * on its detail intent. setup() runs the screen through create, start, resume and visible. The
     * title is filled only after the background load, so it is polled until it is non-empty before
     * the screen is handed back.
     */
    static DetailViewActivity open(String service, String contentId, String title) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailViewActivity.class)
                .putExtra("Title", title).putExtra("ContentID", contentId).putExtra("LANGUAGE_SERVICE", service);
        DetailViewActivity a = Robolectric.buildActivity(DetailViewActivity.class, i).setup().get();
        await(() -> a.textTitle.getText().length() > 0);
        return a;
    }

    @Test
    public void showsPlaceWithImage() throws Exception {
        DetailViewActivity a = open("EngService", "264316", "Deoksugung Palace");
        assertEquals("Deoksugung Palace", a.textTitle.getText().toString());
        assertEquals("Address", a.textViewA1.getText().toString());
        assertEquals("99, Sejong-daero, Jung-gu, Seoul", a.textViewB1.getText().toString());
        assertEquals("www.deoksugung.go.kr", a.textViewB2.getText().toString());
        assertEquals("A Joseon palace behind Daehanmun Gate.", a.textViewB3.getText().toString());
        assertEquals("Telephone", a.textViewA4.getText().toString());
        assertEquals("+82-2-771-9951", a.textViewB4.getText().toString());
        // The image arrives after the text, so it gets its own wait. Its decoded bitmap width is
        // then compared with the image the stub server returns.
        await(() -> a.imageView.getDrawable() != null);
        assertEquals(8, ((BitmapDrawable) a.imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void koreanPlaceWithoutImageOrPhone() throws Exception {
        DetailViewActivity a = open("KorService", "126535", "N서울타워");
        assertEquals("서울특별시 용산구 남산공원길 105", a.textViewB1.getText().toString());
        assertEquals("www.seoultower.co.kr", a.textViewB2.getText().toString());
        // A place with no telephone shows the string_detail_nodata text in the phone field instead
        // of leaving it blank.
        assertEquals(a.getString(R.string.string_detail_nodata), a.textViewB4.getText().toString());
        // With no image in the reply, the view keeps the bundled noimage drawable; Robolectric's
        // shadow tells which resource the drawable came from.
        assertEquals(R.drawable.noimage, shadowOf(a.imageView.getDrawable()).getCreatedFromResId());
    }
}
