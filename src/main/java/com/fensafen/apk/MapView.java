/*
 * Custom view that fills itself with a background colour and then draws a cropped region of a
 * bundled bitmap, stretched across its whole area. The context that creates it must be a
 * MapActivity, and the view takes focus and a fixed id so the framework can find it. onSizeChanged
 * divides the view into 121 cells per side.
 */
package com.fensafen.apk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class MapView extends View
{

    private static final String SELX = "selX";
    private static final String SELY = "selY";

    private final MapActivity activity;

    private float width;    // width of one tile
    private float height;   // height of one tile
    private final Rect selRect = new Rect();

    private int selX;
    private int selY;


    /**
     * Constructor of the view.
     */
    public MapView(Context context)
    {
        super(context);
        // The cast throws ClassCastException if the view is created from any context other than a
        // MapActivity.
        activity = (MapActivity) context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        setId(R.id.puzzle_view_id);

    }


    /**
     * When the size has been determined during layout.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A 1210-pixel-wide view gives cells 10 pixels wide; the float division keeps fractions
        // for sizes that don't divide evenly.
        width = w / 121f;

        height = h / 121f;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Draw the view
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint background = new Paint();
        background.setColor(getResources().getColor(R.color.map_background));
        canvas.drawRect(0, 0, getWidth(), getHeight(), background);

        Rect dst = new Rect(0, 0, getWidth(), getHeight());

        background.setFilterBitmap(true);

        // The bitmap is decoded again on every draw rather than kept between calls.
        final Bitmap sea = BitmapFactory.decodeResource(getResources(), R.drawable.f04);

         /*
        src_sx,src_sy	- Starting x and y coordinates of the crop (left, top)
        src_ex,src_ey	- Width and height of the crop
        * */
        int actualWidth = sea.getWidth();
        int actualHeight = sea.getHeight();


        double padding_ratio_w = 0.058;
        double padding_ratio_h = 0.092;

        // Crop example for a 1000x500 bitmap: left 58, top 46, width 870, height 400, ending at
        // 928 and 446, inside the bitmap's bounds.
        int src_sx=(int) Math.round(padding_ratio_w*actualWidth);
        int src_sy=(int) Math.round(padding_ratio_h*actualHeight);

        int src_ex=(int) Math.round(0.87*actualWidth);
        int src_ey=(int) Math.round(0.80*actualHeight);

        Bitmap cuts = Bitmap.createBitmap(sea,src_sx,src_sy,src_ex,src_ey);


        // A null source rectangle draws the whole crop, scaled to fill dst; the paint's filter
        // flag smooths that scaling.
        canvas.drawBitmap(cuts, null, dst, background);

    }



}
