/*
 * Builds a list row by inflating the search_item layout into itself and keeps references to the
 * title, address and image views inside it. SearchAdapter fills a row through the setters and
 * hands the image view to the background loader. Both constructors share init, so the row works
 * whether it is created from code or from XML.
 */
package com.pelmemex.aggaby.jmpcall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchItemView extends LinearLayout{

    TextView title,address;
    ImageView imgView;

    public SearchItemView(Context context) {
        super(context);

        init(context);
    }

    public SearchItemView(Context context, AttributeSet attrs){
        super(context, attrs);

        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot true puts the layout's views inside this LinearLayout, which is why
        // findViewById on this view finds them straight after.
        inflater.inflate(R.layout.search_item,this,true);

        //아이템 뷰에 표시할 제목, 주소, 이미지 뷰 설정.

        title = (TextView)findViewById(R.id.text_title);
        address = (TextView)findViewById(R.id.text_address);
        imgView = (ImageView)findViewById(R.id.imageView2);

    }
    public TextView getAddress(){return address;}
    public TextView getTitle(){return title;}

    public void setAddress(String address) { this.address.setText(address); }

    public void setTitle(String title) { this.title.setText(title); }

    /**
     * Replaces only the stored reference; the ImageView already inside the layout stays where it
     * is.
     */
    public void setImgView(ImageView imgView) { this.imgView = imgView; }

    public ImageView getImgView(){ return this.imgView; }
}
