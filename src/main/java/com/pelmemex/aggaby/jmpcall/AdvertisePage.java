/*
 * Custom LinearLayout that inflates page_advertise into itself and exposes its ad_image ImageView
 * for setting a drawable resource. Both constructors route through init, so instances inflated
 * from XML and those created in code are set up the same way.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdvertisePage extends LinearLayout {
    ImageView iconImage;
    Context mContext;
    String adname;


    public AdvertisePage(Context context) {
        super(context);

        init(context);
    }

    public AdvertisePage(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this layout the parent, so the findViewById below finds the
        // child.
        inflater.inflate(R.layout.page_advertise, this, true);

        iconImage = (ImageView) findViewById(R.id.ad_image);
    }

    public void setImage(int resId) {
        iconImage.setImageResource(resId);
    }

    public void setName(String name) {
        adname = name;
    }


}
