/*
 * Lets the user pick the app language from a list, saves the choice and applies it at once. The
 * list position itself is stored as sel_language. The other activities' changeLanguage methods
 * turn that number back into a locale with the same switch, so the order of the strings added here
 * has to stay in step with those cases. After applying the locale, the activity returns the
 * position to its caller with RESULT_OK and finishes.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageActivity2 extends AppCompatActivity {

    private ArrayList<String> arrayList;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Index 0 is the system default entry, and indices 1 to 9 line up with the switch cases
        // below and with changeLanguage elsewhere. For example, index 3 is sel_chinese2, which
        // maps to Locale.TAIWAN.
        arrayList = new ArrayList<String>();

        arrayList.add(getResources().getString(R.string.sel_system));
        arrayList.add(getResources().getString(R.string.sel_english));
        arrayList.add(getResources().getString(R.string.sel_chinese1));
        arrayList.add(getResources().getString(R.string.sel_chinese2));
        arrayList.add(getResources().getString(R.string.sel_japanese));
        arrayList.add(getResources().getString(R.string.sel_french));
        arrayList.add(getResources().getString(R.string.sel_german));
        arrayList.add(getResources().getString(R.string.sel_russian));
        arrayList.add(getResources().getString(R.string.sel_spanish));
        arrayList.add(getResources().getString(R.string.sel_korean));

        // simple_list_item_1 shows each label as one line of text.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayList);
        listView = (ListView) findViewById(R.id.listView2);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Saved before the locale is applied. apply updates the in-memory settings at once
                // and writes to disk in the background, so later screens read the new value.
                editor.putInt("sel_language", position);
                editor.apply();

                // Position 0 matches no case, so the device locale is applied, as 0 means system
                // default.
                Locale selectedLocale = Resources.getSystem().getConfiguration().locale;

                // Values outside 0 to 9 cannot come from this ten-item list, so position 0 is the
                // only one left to the system locale.
                switch (position) {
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

                // Only this activity's Resources are updated here; the other screens reapply the
                // saved choice in their own onCreate.
                Configuration config = new Configuration();
                config.locale = selectedLocale;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());

                Intent resultIntent = new Intent();
                // The caller receives the same index under Language, with 0 meaning system
                // default.
                resultIntent.putExtra("Language", position);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int curId = item.getItemId();

        switch(curId)
        {
            // The up arrow acts as back, which finishes without setting a result and leaves the
            // saved language unchanged.
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
