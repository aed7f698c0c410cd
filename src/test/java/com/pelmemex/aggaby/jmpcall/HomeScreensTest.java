/*
 * Drives the home screen and the small screens around it under Robolectric, with no network. It
 * checks which screen each button starts, the terms-agreement gate, the language choice, and the
 * language-specific asset pages. It also covers the travel pages and the phone-number slot. The
 * screens communicate through the shared "settings" preferences, so tests seed or read those
 * values through settings(). Started screens are read from the shadow's queue of started intents.
 */
package com.pelmemex.aggaby.jmpcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * This is the same preference file the app reads, so a value written here is seen by the next
     * screen that is built.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue. Calling this once
     * therefore also discards a pending terms screen before the next button press is checked.
     */
    private static String opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void startShowsPagesAndEachButtonOpensItsScreen() {
        // PositionAgree 1 marks the terms as already agreed, so MainActivity starts nothing of its
        // own on launch.
        settings().edit().putInt("PositionAgree", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        assertNull("agreed: no terms screen", shadow.getNextStartedActivity());

        LinearLayout pages = main.findViewById(R.id.pages);
        assertEquals(5, pages.getChildCount());
        assertEquals("file:///android_asset/travel01.html",
                shadowOf((WebView) pages.getChildAt(0).findViewById(R.id.webView2)).getLastLoadedUrl());

        // The two arrays are parallel: button i must start screen i. Each opened() call pops that
        // press's intent, so one press cannot hide behind another.
        int[] buttons = {R.id.btn_map, R.id.btn_search, R.id.btn_usage, R.id.btn_service, R.id.btn_position};
        String[] screens = {".MapActivity", ".SearchActivity", ".AppInfoActivity", ".ServiceInfoActivity", ".PositionActivity"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], opened(main));
        }
        // The call button is the one started for a result, so it is read from the for-result queue
        // rather than through opened().
        main.findViewById(R.id.btn_call).performClick();
        ShadowActivity.IntentForResult call = shadow.getNextStartedActivityForResult();
        assertEquals(".CallActivity", call.intent.getComponent().getShortClassName());

        // CallActivity's answer opens the call screen with the chosen channel name.
        shadow.receiveResult(call.intent, Activity.RESULT_OK, new Intent().putExtra("Language", "ENGLISH"));
        // receiveResult runs MainActivity's result handler synchronously, so the started call
        // screen is already queued when it is read here.
        Intent callScreen = shadow.getNextStartedActivity();
        assertEquals(".PlayRTCCall", callScreen.getComponent().getShortClassName());
        assertEquals("ENGLISH", callScreen.getExtras().getString("Language"));
    }

    @Test
    public void startOpensTheTermsUntilAgreed() {
        // No PositionAgree is stored, so launching the home screen starts the terms screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(".ArticleActivity", opened(main));

        ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class).setup();
        // Back does not leave the terms screen, which keeps the user from skipping the agreement.
        article.get().onBackPressed();
        assertTrue("back only shows the toast", !article.get().isFinishing());
        // Agreeing stores PositionAgree 1 and closes the terms screen. A fresh home screen then
        // starts nothing, which the last assertion shows.
        article.get().onClickAgree(null);
        assertEquals(1, settings().getInt("PositionAgree", 0));
        assertTrue(article.get().isFinishing());

        assertNull(opened(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void languageChoiceIsStoredReturnedAndFollowedByTheScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the terms screen that opens because nothing has been agreed, so the next queued
        // intent is the language screen's.
        opened(main);
        main.findViewById(R.id.btn_language).performClick();
        Intent languageIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(".LanguageActivity2", languageIntent.getComponent().getShortClassName());

        LanguageActivity2 language = Robolectric.buildActivity(LanguageActivity2.class, languageIntent).setup().get();
        ListView list = language.findViewById(R.id.listView2);
        // The list has ten entries. Clicking position 9 stores 9 as sel_language and also returns
        // it as the integer Language extra with RESULT_OK.
        assertEquals(10, list.getAdapter().getCount());
        shadowOf(list).performItemClick(9);
        assertEquals(9, settings().getInt("sel_language", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
        assertEquals(9, shadowOf(language).getResultIntent().getIntExtra("Language", -1));

        // With sel_language 9 (the Korean choice in the map tests), the usage page is the
        // unsuffixed usage.html. Setting 2 selects the _cn service page.
        assertEquals("file:///android_asset/usage.html", page(AppInfoActivity.class, R.id.InfowebView));
        settings().edit().putInt("sel_language", 2).commit();
        assertEquals("file:///android_asset/service_cn.html", page(ServiceInfoActivity.class, R.id.ServiceWebView));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void systemDefaultChoiceKeepsTheDeviceLocale() {
        LanguageActivity2 language = Robolectric.buildActivity(LanguageActivity2.class).setup().get();
        // Position 0 keeps the device locale: 0 is stored, and the activity's configuration locale
        // stays France instead of being overridden.
        shadowOf((ListView) language.findViewById(R.id.listView2)).performItemClick(0);
        assertEquals(0, settings().getInt("sel_language", -1));
        assertEquals(Locale.FRANCE, language.getResources().getConfiguration().locale);
    }

    /**
     * Builds the screen fresh on each call, so it picks up whatever sel_language is stored at that
     * moment. It returns the URL its WebView last loaded.
     */
    private static String page(Class<? extends Activity> screen, int webViewId) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void infoScreensPickThePageOfTheLanguage() {
        // No stored choice: the device locale (en-US) gives the English pages.
        assertEquals("file:///android_asset/usage_en.html", page(AppInfoActivity.class, R.id.InfowebView));
        assertEquals("file:///android_asset/article_en.html", page(PositionActivity.class, R.id.ToswebView));
        // Choice 4 gives _jp service pages; choice 3 gives the _tw terms page on both the position
        // and the article screens.
        settings().edit().putInt("sel_language", 4).commit();
        assertEquals("file:///android_asset/service_jp.html", page(ServiceInfoActivity.class, R.id.ServiceWebView));
        // Japanese has no usage or terms page of its own.
        assertEquals("file:///android_asset/usage_en.html", page(AppInfoActivity.class, R.id.InfowebView));
        settings().edit().putInt("sel_language", 3).commit();
        assertEquals("file:///android_asset/article_tw.html", page(PositionActivity.class, R.id.ToswebView));
        assertEquals("file:///android_asset/article_tw.html", page(ArticleActivity.class, R.id.articlewebView));
    }

    @Test
    public void travelPagesLoadByNameAndTheNewsImageOpensTheWebView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        opened(main);
        // A TravelWebPage maps its name to an asset page: "image02" loads travel02. A name it does
        // not recognise, such as "other", falls back to travel03.
        assertEquals("file:///android_asset/travel02.html",
                shadowOf((WebView) new TravelWebPage(main, "image02").findViewById(R.id.webView2)).getLastLoadedUrl());
        assertEquals("file:///android_asset/travel03.html",
                shadowOf((WebView) new TravelWebPage(main, "other").findViewById(R.id.webView2)).getLastLoadedUrl());

        // Tapping the news page's image starts WebViewActivity. Built from that same intent, the
        // screen loads travel03.
        new TravelNewsPage(main).findViewById(R.id.travel_image).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(".WebViewActivity", web.getComponent().getShortClassName());
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("file:///android_asset/travel03.html",
                shadowOf((WebView) screen.findViewById(R.id.webView2)).getLastLoadedUrl());
    }

    @Test
    public void phoneSlotShowsSavesAndCancels() {
        settings().edit().putString("phoneNumber2", "01012345678").putString("phoneName2", "Kim").commit();
        // The intent extras do not carry the values; they name the preference keys that this slot
        // reads and writes. That lets one screen serve several slots.
        Intent intent = new Intent().putExtra("phoneNumber", "phoneNumber2").putExtra("phoneName", "phoneName2");
        PhoneNumberActivity slot = Robolectric.buildActivity(PhoneNumberActivity.class, intent).setup().get();
        assertEquals("01012345678", slot.pENumber.getText().toString());
        assertEquals("Kim", slot.pEName.getText().toString());

        slot.pEName.setText("Lee");
        slot.pENumber.setText("");
        // Cancel discards the edits, so the stored name stays as seeded.
        slot.onClickCancel(null);
        assertEquals("Kim", settings().getString("phoneName2", ""));

        slot = Robolectric.buildActivity(PhoneNumberActivity.class, intent).setup().get();
        slot.pEName.setText("Lee");
        slot.pENumber.setText("");
        // Save stores the edited name. An empty number is stored as "0000", and the screen
        // finishes with RESULT_OK.
        slot.onClickSave(null);
        assertEquals("Lee", settings().getString("phoneName2", ""));
        assertEquals("0000", settings().getString("phoneNumber2", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(slot).getResultCode());

        // "0000" marks an unset slot: both fields stay blank.
        slot = Robolectric.buildActivity(PhoneNumberActivity.class, intent).setup().get();
        assertEquals("", slot.pEName.getText().toString());
    }
}
