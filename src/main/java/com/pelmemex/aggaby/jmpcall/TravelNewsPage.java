/*
 * Compound view that inflates page_travel_news into itself. When its image is tapped, it starts
 * WebViewActivity through an explicit component name, using the context it was built with. Both
 * constructors share init, and setImage changes the shown picture.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TravelNewsPage extends LinearLayout {

    public static final int REQUEST_CODE_WEBVIEW = 1011;
    Context mContext;
    ImageView iconImage;
    String pagename;

    public TravelNewsPage(Context context) {
        super(context);
        init(context);
    }

    public TravelNewsPage(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        mContext = context;

        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_travel_news, this, true);

        iconImage = (ImageView)findViewById(R.id.travel_image);
        // imageClickListener is a field initializer, which runs before either constructor body
        // calls init, so it is already non-null here.
        iconImage.setOnClickListener(imageClickListener);
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The package and full class name are given as literal strings, so renaming or moving
            // WebViewActivity requires updating both.
            ComponentName target = new ComponentName("com.pelmemex.aggaby.jmpcall", "com.pelmemex.aggaby.jmpcall.WebViewActivity");
            intent.setComponent(target);
            mContext.startActivity(intent);
        }
    };

    public void setImage(int resId){
        iconImage.setImageResource(resId);
    }

    public void setName (String pagename) {this.pagename = pagename;}
}
