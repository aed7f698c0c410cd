/*
 * Edits a name and phone number stored in the shared settings file under keys passed in by the
 * caller. The intent extras phoneNumber and phoneName are the keys, not the values. onClickSave
 * writes both and returns RESULT_OK, while onClickCancel finishes without a result.
 */
package com.pelmemex.aggaby.jmpcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

public class PhoneNumberActivity extends Activity {

    EditText pENumber, pEName;
    String numTag, phonenumber;
    String nameTag, phonename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.activity_phone_number);

        pEName = (EditText) findViewById(R.id.phonename);
        pENumber = (EditText) findViewById(R.id.phonenumber);

        Intent intent = getIntent();
        numTag = intent.getExtras().getString("phoneNumber");
        nameTag = intent.getExtras().getString("phoneName");

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // 0000 marks an unset number, and while it is unset neither field is prefilled, not even a
        // saved name.
        phonenumber = settings.getString(numTag, "0000");
        phonename = settings.getString(nameTag, "");

        if( !phonenumber.equals("0000") ) {
            pENumber.setText(phonenumber);
            pEName.setText(phonename);
        }

    }

    public void onClickCancel(View v) {
        this.finish();
    }

    public void onClickSave(View v) {

        String number = pENumber.getText().toString();

        // An empty entry is stored as the 0000 sentinel. For example, saving a blank number with a
        // typed name stores that name, yet the next open shows both fields empty.
        if( number.equals("") ) number = "0000";

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(nameTag, pEName.getText().toString());
        editor.putString(numTag, number);
        editor.apply();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("name", "back");
        setResult(RESULT_OK, resultIntent);
        this.finish();
    }
}
