/*
 * Drives SearchActivity under Robolectric against a TravelServer that is started before every test
 * and stopped after it. Each test stores a language choice in the "settings" preferences, builds
 * the activity, types a keyword and clicks search, then polls the main looper until the list
 * fills. Rows are checked through fresh SearchItemView instances taken from the adapter. Item
 * clicks are checked through the Intent that the shadow activity records. The no-match test also
 * joins the search threads directly, so that two searches finish before either posted result runs.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelmemex.aggaby.stubs.TravelServer;
import com.weldano.playrtc.CallTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void start() throws Exception { TravelServer.startAsProxy(0); }

    @After
    public void stop() { TravelServer.stop(); }

    /**
     * Polls through CallTest.waitUntil, which also runs the paused main looper so that posted
     * search results are delivered; it fails after 10 s.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", CallTest.waitUntil(done, 10000));
    }

    static SearchActivity open(int language) {
        // commit() writes synchronously, so the value is stored before setup() creates the
        // activity and reads it. Traced from the tests: 1 always gives EngService and 9 always
        // gives KorService, while 0 gave EngService under the default locale and KorService under
        // ko-rKR.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("sel_language", language).commit();
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    static void search(SearchActivity a, String keyword) {
        // Clicks the child at index 1 of the keyword field's parent, so this relies on that layout
        // order.
        a.searchKeyword.setText(keyword);
        ((ViewGroup) a.searchKeyword.getParent()).getChildAt(1).performClick();
    }

    static SearchItemView row(SearchActivity a, int i) {
        // A null convertView makes the adapter build a new row, so the checks read a view of their
        // own rather than one on screen.
        return (SearchItemView) a.searchAdapter.getView(i, null, a.listView);
    }

    @Test
    public void searchListsMatchesAndOpensDetail() throws Exception {
        SearchActivity a = open(0);
        search(a, "palace");
        await(() -> a.listView.getCount() == 2);
        SearchItemView first = row(a, 0);
        assertEquals("Deoksugung Palace", first.getTitle().getText().toString());
        assertEquals("99, Sejong-daero, Jung-gu, Seoul", first.getAddress().getText().toString());
        await(() -> first.getImgView().getDrawable() != null);
        // The image arrives after the text, so it is awaited on its own before its bitmap width is
        // checked.
        assertEquals(8, ((BitmapDrawable) first.getImgView().getDrawable()).getBitmap().getWidth());

        // Position 1 is the second match; the extras carry its title, its content id and the
        // service chosen for language 0.
        a.listView.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Gyeongbokgung Palace", next.getStringExtra("Title"));
        assertEquals("264337", next.getStringExtra("ContentID"));
        assertEquals("EngService", next.getStringExtra("LANGUAGE_SERVICE"));
    }

    @Test
    public void oneResultIsShownWithNoImage() throws Exception {
        SearchActivity a = open(1);
        search(a, "Tower");
        await(() -> a.listView.getCount() == 1);
        SearchItemView only = row(a, 0);
        assertEquals("N Seoul Tower", only.getTitle().getText().toString());
        // With no image for this result, the row shows the noimage resource, identified by the
        // resource id the shadow drawable was created from.
        assertEquals(R.drawable.noimage, shadowOf(only.getImgView().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noMatchToastsAndKeepsList() throws Exception {
        SearchActivity a = open(1);
        search(a, "palace");
        await(() -> a.listView.getCount() == 2);
        search(a, "zzz");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.string_no_search), ShadowToast.getTextOfLatestToast());
        // The failed search only shows a toast; the two palace rows stay.
        assertEquals(2, a.listView.getCount());

        // A second search that finishes before the first one's rows are shown leaves those rows whole.
        search(a, "Tower");
        finishSearches();
        search(a, "zzz");
        finishSearches();
        // Both posted results run here in the order they were posted: first the Tower rows, then
        // the zzz no-match, which, as shown above, leaves the list alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N Seoul Tower", row(a, 0).getTitle().getText().toString());
        assertEquals(1, a.listView.getCount());
    }

    /** Waits for the search threads without running what they posted. */
    static void finishSearches() throws InterruptedException {
        // Only threads alive at this snapshot are joined, and the main looper is not idled, so
        // what they posted stays queued.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SearchActivity.RequestTourThread) t.join();
        }
    }

    @Test
    public void koreanSettingSearchesKorService() throws Exception {
        SearchActivity a = open(9);
        // Language 9 selects KorService even under the default locale, and the Korean keyword
        // returns Korean titles.
        assertEquals("KorService", a.LANGUAGE_SERVICE);
        search(a, "궁");
        await(() -> a.listView.getCount() == 2);
        assertEquals("덕수궁", row(a, 0).getTitle().getText().toString());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void deviceLocaleChoosesServiceWhenNothingStored() {
        assertEquals("KorService", open(0).LANGUAGE_SERVICE);
        assertEquals("EngService", open(1).LANGUAGE_SERVICE);
        assertEquals("KorService", open(9).LANGUAGE_SERVICE);
    }
}
