/*
 * Shows a downloaded wave and wind forecast map, lets the user touch a cell of a 121 by 121 grid
 * on it, and then fetches and summarises that cell's point time series. onCreate picks the
 * forecast image from the current hour and starts MyNetworkTask, whose onPostExecute crops the
 * image and installs the touch listener. Touch events turn screen coordinates into a grid column
 * and row and show the matching latitude and longitude. On release they call mapDialog, which runs
 * Downloader and waits for it. Downloader fills the shared WAM_* arrays, nPoints, day and the
 * isloading and isConnect flags, which mapDialog reads to pick a record with SelectData, a
 * Beaufort picture with setWindImage, or an error dialog.
 */
package com.fensafen.apk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MapActivity extends AppCompatActivity {
    protected static final String KEY_MAIN = "difficulty";
    protected static final int DIFFICULTY_EASY = 0;
    protected static final int DIFFICULTY_CONTINUE = -1;
    private static final String TAGMap = "Map :";
    /**
     * Per-record series parsed by Downloader, one entry per 12-value record; they get new arrays
     * on each download without a '*' and are read by SelectData, findMax, the point dialog and
     * GraphAct.
     */
    public float[] WAM_P_PERIO;
    public float[] WAM_M_FREQY;
    public float[] WAM_WAVEDIR;
    public float[] WAM_WAVEHGT;
    public float[] WAM_WINDSPD;
    public float[] WAM_WINDDIR;
    /**
     * Raw first token of each record; SelectData reads characters 4 to 6 of the first entry as the
     * day of month, so the token is expected to start with yyMMdd.
     */
    public String[] WAM_DAY;
    public int beaufortImgIndex;
    /**
     * Calendar date of each record, built from the same yyMMdd prefix; SelectData uses day[0] to
     * count the months between the first record and now.
     */
    public Date[] day;
    /**
     * Number of records: the token count divided by 12, or 0 when that count is not a multiple of
     * 12.
     */
    int nPoints;
    /**
     * Pads the 1-based column and row to three digits for point file names, so 5 becomes "005".
     */
    DecimalFormat FilenameFormat = new DecimalFormat("000");
    DecimalFormat LatFormat = new DecimalFormat("0.00");
    DecimalFormat LonFormat = new DecimalFormat("00.00");
    String TempData;
    /**
     * Last touch position in view pixels, used to place the point marker.
     */
    private int ScreenX, ScreenY;
    private Bitmap networkBitmap = null;
    private Bitmap tempBitmap;
    /**
     * Selected grid column and row, kept within 0..120 by select.
     */
    private int selX, selY;
    private Canvas tempCanvas;
    private boolean isloading;
    private boolean isConnect;
    private String[] latParts;
    private String[] lonParts;
    private String latlonT;
    private String localHour;
    private String localDay;
    /**
     * Cell size in view pixels, computed on ACTION_DOWN; touch coordinates are divided by these to
     * get the column and row.
     */
    private Double width;
    private Double height;
    /**
     * Index into the WAM_* arrays of the record shown in the point dialog, set by SelectData.
     */
    private Integer selDa;
    /**
     * Layout for the Beaufort dialog, chosen by setWindImage together with bfImageDialog.
     */
    private Integer RLayout;
    private TextView src;
    private int xMap;
    private int yMap;
    private String namePic, TimePic;
    private String ErrorStar;
    private Bitmap croppedMap;
    private String[] beaufortPicNames;
    private int PointMax;
    /**
     * Grid cells per side, read from the launching Intent; FindLat and FindLon divide the
     * 10-degree ranges by it.
     */
    private int scale;
    private Integer bfImageDialog;
    /**
     * Incremented by Downloader each time a record's date differs from the one before it.
     */
    private int days;
    private Paint paint;
    private float dlat;
    private float dlon;
    /**
     * Pixel rectangle of the selected cell, filled in place by getRect.
     */
    private final Rect selRect = new Rect();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        ImageView ivMap = findViewById(R.id.image_view);
        // getExtras() is expected to hold an int under "KEY_MAIN"; per Bundle.getInt a missing key
        // reads as 0.
        scale = getIntent().getExtras().getInt("KEY_MAIN");
        Log.d("Scale = ", (scale + "x" + scale));
        // The bounds are kept as text in the form "min=max:min=max" and split into two-element
        // arrays, which FindLat and FindLon parse on every call.
        latlonT = "5=15:95=105";
        String[] strTemp = latlonT.split(":");
        latParts = strTemp[0].split("=");
        lonParts = strTemp[1].split("=");
        // Lat : 5=15N : Lon 95=105E
        DateFormat dateT = new SimpleDateFormat("yyMMddHH");
        String outdateRegion = TimeZone.getDefault().getID(); //default id
        dateT.setTimeZone(TimeZone.getTimeZone(outdateRegion));
        Date nowT = new Date();
        String dateStrT = dateT.format(nowT);
        DateFormat dateF = new SimpleDateFormat("dd MMMM yyyy  ");
        dateF.setTimeZone(TimeZone.getTimeZone(outdateRegion));
        String dateStr = dateF.format(nowT);
        // The two-digit hour decides both the image fetched now and, later, which record
        // SelectData picks.
        SimpleDateFormat sdfH = new SimpleDateFormat("HH");
        Date now = new Date();
        localHour = sdfH.format(now);
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
        // localDay is the day of month from which SelectData subtracts the first record's day.
        localDay = sdfDay.format(now);
        selDa = 0;
        // SelectPic must run before the next lines, since the time label and the URL both read the
        // fields it sets.
        SelectPic(localHour);
        TextView tvTime = findViewById(R.id.tv_time);
        tvTime.setText(dateStr + TimePic + "  ");
        String urlStr = "http://www.marine.tmd.go.th/wam-wave-wind/" + namePic;

        // The image download runs off the main thread; the touch listener only exists after it
        // finishes.
        new MyNetworkTask(ivMap).execute(urlStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Crops the map area out of the downloaded forecast image
    private Bitmap copyBitmap(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        int newX, newY, newW, newH;
        // The crop keeps fixed fractions of the image, so it scales with any size: a 1000 by 800
        // image gives x 58, y 74, width 882 and height 651. The result is also kept in croppedMap,
        // which each touch redraws from.
        double xx = w * 0.058;
        newX = (int) Math.round(xx);
        double yy = h * 0.092;
        newY = (int) Math.round(yy);
        double ww = w * 0.882;
        newW = (int) Math.round(ww);
        double hh = h * 0.814;
        newH = (int) Math.round(hh);
        croppedMap = Bitmap.createBitmap(bm, newX, newY, newW, newH);

        return croppedMap;
    }

    /**
     * Clamps the column and row to 0..120, the 121 cells per side, and updates selRect for them; a
     * touch that yields column 130 selects 120.
     */
    private void select(int x, int y) {

        selX = Math.min(Math.max(x, 0), 120);
        selY = Math.min(Math.max(y, 0), 120);

        getRect(selX, selY, selRect);
    }

    /**
     * Converts a cell index to its pixel rectangle using the current cell size; with width 8.9,
     * column 10 spans pixels 89 to 97 after truncation.
     */
    private void getRect(int x, int y, Rect rect) {

        rect.set(
                (int) (width * x),
                (int) (height * y),
                (int) (x * width + width),
                (int) (y * height + height));

    }

    /**
     * Passes the parsed arrays and the record count to GraphAct; the arrays are only filled once
     * Downloader has parsed a file.
     */
    private void startGraph() {
        Intent graphIntent = new Intent(this, GraphAct.class);
        graphIntent.putExtra("pWAM_DAY", WAM_DAY);
        graphIntent.putExtra("pWAM_P_PERIO", WAM_P_PERIO);
        graphIntent.putExtra("pWAM_WAVEDIR", WAM_WAVEDIR);
        graphIntent.putExtra("pWAM_WAVEHGT", WAM_WAVEHGT);
        graphIntent.putExtra("pWAM_WINDSPD", WAM_WINDSPD);
        graphIntent.putExtra("pWAM_WINDDIR", WAM_WINDDIR);
        graphIntent.putExtra("pnPoints", nPoints);
        startActivity(graphIntent);
    }

    /**
     * Turns the current hour into an index into the WAM_* arrays, counting eight records per day
     * from the first record's day. dDay is the number of whole days since that record, and the
     * hour then picks a slot from 0 to 7 within that day, three hours per slot: 06 to 08 give slot
     * 0 and 03 to 05 give slot 7. For a first day of 14, today the 15th and hour 13, selDa is
     * 8*1+2 = 10.
     */
    private void SelectData(String oPi) {
        String dayNo = WAM_DAY[0].substring(4, 6);
        int startDay = Integer.parseInt(dayNo);
        int cDay = Integer.parseInt(localDay);

        int dDay = cDay - startDay;
        // Records that began in an earlier month: the days of each month up to today's count too.
        Calendar month = Calendar.getInstance();
        month.setTime(day[0]);
        // Starting at the first record's month, each month before the current one adds its full
        // length; a first record on the 30th of a 31-day month with today the 2nd gives 2-30+31 =
        // 3.
        while (month.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            dDay += month.getActualMaximum(Calendar.DAY_OF_MONTH);
            month.add(Calendar.MONTH, 1);
        }

        // Default for an hour string not listed below.
        selDa = 8 * dDay + 1;
        if (oPi.equals("07")) {
            selDa = 8 * dDay;
        } else if (oPi.equals("08")) {
            selDa = 8 * dDay;
        } else if (oPi.equals("09")) {
            selDa = 8 * dDay + 1;
        } else if (oPi.equals("10")) {
            selDa = 8 * dDay + 1;
        } else if (oPi.equals("11")) {
            selDa = 8 * dDay + 1;
        } else if (oPi.equals("12")) {
            selDa = 8 * dDay + 2;
        } else if (oPi.equals("13")) {
            selDa = 8 * dDay + 2;
        } else if (oPi.equals("14")) {
            selDa = 8 * dDay + 2;
        } else if (oPi.equals("15")) {
            selDa = 8 * dDay + 3;
        } else if (oPi.equals("16")) {
            selDa = 8 * dDay + 3;
        } else if (oPi.equals("17")) {
            selDa = 8 * dDay + 3;
        } else if (oPi.equals("18")) {
            selDa = 8 * dDay + 4;
        } else if (oPi.equals("19")) {
            selDa = 8 * dDay + 4;
        } else if (oPi.equals("20")) {
            selDa = 8 * dDay + 4;
        } else if (oPi.equals("21")) {
            selDa = 8 * dDay + 5;
        } else if (oPi.equals("22")) {
            selDa = 8 * dDay + 5;
        } else if (oPi.equals("23")) {
            selDa = 8 * dDay + 5;
        } else if (oPi.equals("00")) {
            selDa = 8 * dDay + 6;
        } else if (oPi.equals("01")) {
            selDa = 8 * dDay + 6;
        } else if (oPi.equals("02")) {
            selDa = 8 * dDay + 6;
        } else if (oPi.equals("03")) {
            selDa = 8 * dDay + 7;

        } else if (oPi.equals("04")) {
            selDa = 8 * dDay + 7;

        } else if (oPi.equals("05")) {
            selDa = 8 * dDay + 7;

        } else if (oPi.equals("06")) {
            selDa = 8 * dDay;
        }
    }

    /**
     * Maps the two-digit hour to the forecast image and its time label, each image covering three
     * hours: 09, 10 and 11 give f05.gif labelled 10:00, and 06 joins 07 and 08 on f04.gif. An hour
     * outside these 24 strings leaves namePic and TimePic unchanged.
     */
    private void SelectPic(String oPi) {
        if (oPi.equals("07")) {
            namePic = "f04.gif";
            TimePic = "07:00";
        } else if (oPi.equals("08")) {
            namePic = "f04.gif";
            TimePic = "07:00";
        } else if (oPi.equals("09")) {
            namePic = "f05.gif";
            TimePic = "10:00";
        } else if (oPi.equals("10")) {
            namePic = "f05.gif";
            TimePic = "10:00";
        } else if (oPi.equals("11")) {
            namePic = "f05.gif";
            TimePic = "10:00";
        } else if (oPi.equals("12")) {
            namePic = "f06.gif";
            TimePic = "13:00";
        } else if (oPi.equals("13")) {
            namePic = "f06.gif";
            TimePic = "13:00";
        } else if (oPi.equals("14")) {
            namePic = "f06.gif";
            TimePic = "13:00";
        } else if (oPi.equals("15")) {
            namePic = "f07.gif";
            TimePic = "16:00";
        } else if (oPi.equals("16")) {
            namePic = "f07.gif";
            TimePic = "16:00";
        } else if (oPi.equals("17")) {
            namePic = "f07.gif";
            TimePic = "16:00";
        } else if (oPi.equals("18")) {
            namePic = "f08.gif";
            TimePic = "19:00";
        } else if (oPi.equals("19")) {
            namePic = "f08.gif";
            TimePic = "19:00";
        } else if (oPi.equals("20")) {
            namePic = "f08.gif";
            TimePic = "19:00";
        } else if (oPi.equals("21")) {
            namePic = "f09.gif";
            TimePic = "22:00";
        } else if (oPi.equals("22")) {
            namePic = "f09.gif";
            TimePic = "22:00";
        } else if (oPi.equals("23")) {
            namePic = "f09.gif";
            TimePic = "22:00";
        } else if (oPi.equals("00")) {
            namePic = "f10.gif";
            TimePic = "01:00";
        } else if (oPi.equals("01")) {
            namePic = "f10.gif";
            TimePic = "01:00";
        } else if (oPi.equals("02")) {
            namePic = "f10.gif";
            TimePic = "01:00";
        } else if (oPi.equals("03")) {
            namePic = "f11.gif";
            TimePic = "04:00";
        } else if (oPi.equals("04")) {
            namePic = "f11.gif";
            TimePic = "04:00";
        } else if (oPi.equals("05")) {
            namePic = "f11.gif";
            TimePic = "04:00";
        } else if (oPi.equals("06")) {
            namePic = "f04.gif";
            TimePic = "07:00";
        }

    }

    public void logError(String message) {
        Log.e("Error", message);
    }

    /**
     * Returns the largest value and stores its index in PointMax; the strict comparison keeps the
     * first index on ties, so {3, 5, 5} gives 5 with PointMax 1. An empty array throws on
     * inputs[0].
     */
    public float findMax(float[] inputs) {
        int max = 0;
        for (int i = 1; i < inputs.length; i++) {
            if (inputs[i] > inputs[max]) {
                max = i;
            }
        }
        PointMax = max;
        return inputs[max];
    }

    /**
     * Same scan as findMax, but it returns the index itself, widened to float, and leaves PointMax
     * alone.
     */
    public float findPointMax(float[] inputs) {
        int max = 0;
        for (int i = 1; i < inputs.length; i++) {
            if (inputs[i] > inputs[max]) {
                max = i;
            }
        }
        return max;
    }

    /**
     * Chooses the layout for the Beaufort dialog from the highest wind speed. The bands are
     * half-open, so 4.0 falls in the third band and not the second. Each band also sets
     * bfImageDialog, the picture shown in the point dialog.
     */
    public void setWindImage(float maxSpd) {
        // A NaN speed fails every comparison and leaves RLayout and bfImageDialog as they were.
        if (maxSpd < 1) {
            RLayout = R.layout.bf_pic_01;
            bfImageDialog = R.drawable.slide01;
        } else if (maxSpd >= 1 && maxSpd < 4) {
            RLayout = R.layout.bf_pic_02;
            bfImageDialog = R.drawable.slide02;
        } else if (maxSpd >= 4 && maxSpd < 7) {
            RLayout = R.layout.bf_pic_03;
            bfImageDialog = R.drawable.slide03;
        } else if (maxSpd >= 7 && maxSpd < 11) {
            RLayout = R.layout.bf_pic_04;
            bfImageDialog = R.drawable.slide04;
        } else if (maxSpd >= 11 && maxSpd < 17) {
            RLayout = R.layout.bf_pic_05;
            bfImageDialog = R.drawable.slide05;
        } else if (maxSpd >= 17 && maxSpd < 22) {
            RLayout = R.layout.bf_pic_06;
            bfImageDialog = R.drawable.slide06;
        } else if (maxSpd >= 22 && maxSpd < 28) {
            RLayout = R.layout.bf_pic_07;
            bfImageDialog = R.drawable.slide07;
        } else if (maxSpd >= 28 && maxSpd < 34) {
            RLayout = R.layout.bf_pic_08;
            bfImageDialog = R.drawable.slide08;
        } else if (maxSpd >= 34 && maxSpd < 41) {
            RLayout = R.layout.bf_pic_09;
            bfImageDialog = R.drawable.slide09;
        } else if (maxSpd >= 41 && maxSpd < 48) {
            RLayout = R.layout.bf_pic_10;
            bfImageDialog = R.drawable.slide10;
        } else if (maxSpd >= 48 && maxSpd < 56) {
            RLayout = R.layout.bf_pic_11;
            bfImageDialog = R.drawable.slide11;
        } else if (maxSpd >= 56 && maxSpd < 64) {
            RLayout = R.layout.bf_pic_12;
            bfImageDialog = R.drawable.slide12;
        } else if (maxSpd >= 64) {
            RLayout = R.layout.bf_pic_13;
            bfImageDialog = R.drawable.slide13;
        }
    }

    /**
     * Rows count down from the northern bound. Each row spans dlat = (15-5)/scale degrees, and the
     * result is the cell centre: with scale 10, row 0 gives 15 - 0 - 0.5 = 14.5 and row 9 gives
     * 5.5. The dlat field is updated as a side effect.
     */
    public float FindLat(int row) {
        float lati, latOut;
        dlat = (Float.parseFloat(latParts[1]) - Float.parseFloat(latParts[0])) / scale;

        lati = Float.parseFloat(latParts[1]) - (row * dlat);
        // centre of the grid cell
        latOut = lati - (dlat / 2);

        return latOut;
    }

    /**
     * Columns count east from the western bound, so with scale 10 column 0 gives 95 + 0 + 0.5 =
     * 95.5; dlon is stored as a side effect, like dlat.
     */
    public float FindLon(int column) {
        float longti, longOut;
        dlon = (Float.parseFloat(lonParts[1]) - Float.parseFloat(lonParts[0])) / scale;

        longti = Float.parseFloat(lonParts[0]) + (column * dlon);
        // centre of the grid cell
        longOut = longti + (dlon / 2);

        return longOut;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches one point file and fills the WAM_* arrays, nPoints and days. It always returns null.
     * isloading tells the result: it stays false when the file contains "*" or no whole record,
     * and is set true after parsing. An exception sets isConnect to false.
     */
    private class Downloader extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... url) {
            // data gathers the whole file as one space-separated string.
            String data = "";
            try {
                // Reset first, so that a rejected or failed download is not mistaken for the
                // previous point's success.
                isloading = false;
                URL url2 = new URL(url[0]);
                HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                InputStream stream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line = "";
                // read the point file line by line
                while ((line = reader.readLine()) != null) {
                    Thread.sleep(1);
                    if (!line.equals("")) {
                        // append non-empty lines to "data"
                        data = data.concat(line + " ");
                    }
                }
                reader.close();
                // A '*' anywhere in the file rejects it: the arrays keep their old contents and
                // isloading stays false, which mapDialog shows as no data.
                if (data.contains("*")) {
                    ErrorStar = "*";
                    Log.d(" ErrorStar1 = ", ErrorStar + "  : " + String.valueOf(isloading));
                } else {

                    ErrorStar = "+";
                    Log.d(" ErrorStar2 = ", ErrorStar);
                    // Runs of spaces, from joined lines or padding in the file, are collapsed
                    // until none is left, so split yields one token per value.
                    while (data.indexOf("  ") > -1) {
                        data = data.replaceAll("  ", " ");
                    }
                    String[] array = data.split(" ");
                    TempData = array[0];
                    Date beginRun = new Date();
                    // Each record is exactly 12 tokens: 96 tokens give 8 records, while 95 give
                    // none and leave nPoints at 0.
                    if (array.length % 12 == 0) {
                        nPoints = array.length / 12;
                    } else {
                        nPoints = 0;
                        logError("Error or no data.3");
                    }

                    // The arrays are sized even when nPoints is 0, so after a malformed file they
                    // are empty rather than null.
                    day = new Date[nPoints];
                    WAM_P_PERIO = new float[nPoints];
                    WAM_M_FREQY = new float[nPoints];
                    WAM_WAVEDIR = new float[nPoints];
                    WAM_WAVEHGT = new float[nPoints];
                    WAM_WINDSPD = new float[nPoints];
                    WAM_WINDDIR = new float[nPoints];
                    WAM_DAY = new String[nPoints];

                    // each record holds 12 values
                    int Rhours;
                    if (array.length % 12 == 0) {
                        Rhours = 0;
                        for (int i = 0; i < array.length; i++) {
                            if (i % 12 == 0) {
                                // The first token of a record starts with yyMMdd. Date counts
                                // years from 1900, so adding 100 to the two-digit year lands in
                                // the 2000s, and the month is made zero-based.
                                int year = Integer.parseInt(array[i].substring(0, 2));
                                int month = Integer.parseInt(array[i].substring(2, 4)) - 1;
                                int day_Date = Integer.parseInt(array[i].substring(4, 6));
                                WAM_DAY[Rhours] = array[i];
                                day[Rhours] = new Date(year + 100, month, day_Date);
                                // beginRun starts as the current instant, which almost never
                                // equals a midnight date, so the first record normally counts as a
                                // new day.
                                if (!beginRun.equals(day[Rhours])) {
                                    days++;
                                    beginRun = day[Rhours];
                                }

                            }
                            if (i % 12 == 3) {
                                // Position 3 holds the peak period in thousandths, so 8500 becomes
                                // 8.5, shown with "s." in the dialog.
                                WAM_P_PERIO[Rhours] = Float.parseFloat(array[i]) / 1000;
                            }
                            if (i % 12 == 4) {
                                WAM_M_FREQY[Rhours] = Float.parseFloat(array[i]) / 1000;
                            }
                            if (i % 12 == 7) {
                                WAM_WAVEDIR[Rhours] = Float.parseFloat(array[i]);
                            }
                            if (i % 12 == 8) {
                                // Wave height is stored in tenths: 25 becomes 2.5 m.
                                WAM_WAVEHGT[Rhours] = Float.parseFloat(array[i]) / 10;
                            }
                            if (i % 12 == 10) {
                                WAM_WINDDIR[Rhours] = Float.parseFloat(array[i]);
                            }
                            if (i % 12 == 11) {
                                // The wind speed token is doubled and then divided by 10, so 150
                                // becomes 30.0. This is the last field of a record, so the record
                                // index advances here.
                                WAM_WINDSPD[Rhours] = (Float.parseFloat(array[i]) * 2) / 10;
                                Rhours++;
                            }
                        }
                    }
                    // Only a file with at least one whole record counts as loaded.
                    isloading = nPoints > 0;
                    Log.d("isloading2", String.valueOf(isloading));
                }
                conn.disconnect();

            } catch (Exception e) {
                // Any exception, network or parsing, lands here with isConnect false, so mapDialog
                // shows the connect-internet layout even for a bad number in the file.
                isConnect = false;
                logError("Download failed or no data2!");
            }
            // The caller reads the results from the shared fields, not from this return value.
            return null;

        }
    }

    /**
     * Downloads the forecast image in the background, then shows it cropped and attaches the grid
     * touch handling to the ttee view.
     */
    private class MyNetworkTask extends AsyncTask<String, String, Bitmap> {
        private static final String TAG = "AsyncLoadImage";
        private ImageView ivTarget;
        private boolean touch_state = false;

        public MyNetworkTask(ImageView ivTarget) {
            this.ivTarget = ivTarget;
        }

        @Override
        protected Bitmap doInBackground(String... uris) {

            Bitmap bmp = null;
            try {
                URL url = new URL(uris[0]);
                // getContent returns an InputStream for an image response; an IOException leaves
                // bmp null, which onPostExecute reports with a toast.
                Object content = url.getContent();
                bmp = BitmapFactory.decodeStream((InputStream) content);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // Lifts all StrictMode checks for the main thread, where the touch listener and
            // mapDialog later run.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Without a map there is nothing to crop or to touch.
            if (bmp == null) {
                showToast("Map download failed.");
                return;
            }

            // copyBitmap also stores the crop in croppedMap, which the touch listener redraws on
            // each event.
            ivTarget.setImageBitmap(copyBitmap(bmp));
            ivTarget.setScaleType(ImageView.ScaleType.FIT_XY);

            // The listener returns true for every event, so the view keeps receiving the move and
            // up events of a gesture.
            findViewById(R.id.ttee).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    int eventAction = event.getAction();

                    switch (eventAction) {

                        // Cell size is recomputed from the full display size at the start of each
                        // gesture, with the height further divided by 1.04. For a display 1080
                        // pixels wide, a cell is about 8.93 pixels, so x 450 is column 50.
                        case MotionEvent.ACTION_DOWN:
                            Log.d("MainFragment", "Action Down");
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int screenWidth = size.x;
                            int screenHeight = size.y;

                            // size of one cell of the 121x121 grid
                            width = (double) (screenWidth / 121f);
                            height = screenHeight / 121f / 1.04;
                            touch_state = true;
                            break;

                        // mapDialog gets the cell from the previous event, because selX and selY
                        // are recomputed only after this switch.
                        case MotionEvent.ACTION_UP:
                            mapDialog(selX, selY);
                            break;
                    }
                    // Every action, including down and up, then moves the selection to the current
                    // touch point, and select clamps it to the grid.
                    selX = (int) (event.getX() / width);
                    selY = (int) (event.getY() / height);
                    select(selX, selY);
                    ScreenX = (int) event.getX();
                    ScreenY = (int) event.getY();

                    // A fresh copy of croppedMap is drawn and shown on each event.
                    tempBitmap = Bitmap.createBitmap(croppedMap.getWidth(), croppedMap.getHeight(), Bitmap.Config.RGB_565);
                    tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawBitmap(croppedMap, 0, 0, null);

                    ivTarget.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));
                    TextView spotLocation = findViewById(R.id.tv_point);
                    // The marker view follows the finger in view pixels.
                    spotLocation.setX(ScreenX);
                    spotLocation.setY(ScreenY);
                    TextView latText = findViewById(R.id.tv_lat_map);
                    TextView lonText = findViewById(R.id.tv_lon_map);
                    // Lat comes from the row and Lon from the column, through FindLat and FindLon
                    // with the scale from the intent.
                    latText.setText("Lat: " + LatFormat.format(FindLat(selY)) + "N   ");
                    lonText.setText("  Lon: " + LonFormat.format(FindLon(selX)) + "E   ");
                    return true;
                }

                // Fetches the point file for the cell and waits for it. It then shows either the
                // point summary or an error layout, chosen from isConnect and isloading.
                private void mapDialog(int xm, int ym) {

                    String filePointLink;
                    Log.d("Point x = ", String.valueOf(xm));
                    Log.d("Point y = ", String.valueOf(ym));
                    // isConnect starts true here, and only Downloader's exception handler clears
                    // it.
                    isConnect = true;
                    beaufortImgIndex = 0;
                    // Point files are numbered from 1, so cell 49,9 becomes Point050-010.txt.
                    int filePoint_xp = xm + 1;
                    int filePoint_yp = ym + 1;
                    String filePoint_x = FilenameFormat.format(filePoint_xp);
                    String filePoint_y = FilenameFormat.format(filePoint_yp);
                    filePointLink = "Point" + filePoint_x + "-" + filePoint_y + ".txt";
                    String url = ("http://www.marine.tmd.go.th/Spectrum01/ascii-point/121x121/" + filePointLink);

                    Log.d(" url = ", url);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    final AlertDialog alertDialog = builder.create();

                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.please_wait,
                            null);

                    alertDialog.setView(dialogLayout);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.show();

                    Downloader myTask = new Downloader();
                    myTask.execute(url);
                    try {
                        // get() blocks until doInBackground returns, so the flags and arrays read
                        // below belong to this download; the result itself is always null.
                        String result = myTask.get();
                        src.setText(result);
                    } catch (Exception e) {
                        Log.e("Error In Thread", e.toString());
                    }

                    if (isConnect) {
                        Log.d("isConnect", String.valueOf(isConnect));
                        // selDa and the Beaufort choice are computed only after a successful
                        // parse, since both read the new arrays.
                        if (isloading) {
                            alertDialog.cancel();
                            SelectData(localHour);
                            // The Beaufort band comes from the highest wind speed in the whole
                            // series, not from the selected record.
                            setWindImage(findMax(WAM_WINDSPD));
                            String pickerlist = "seastate-eng,slide01,slide02,slide03,slide04,slide05,\n" +
                                    "slide06,slide07,slide08,slide09,slide10,slide11,slide12,slide13";
                            beaufortPicNames = pickerlist.split(",");

                            xMap = xm;
                            yMap = ym;
                            String wd, wh, wp;
                            // All three values come from the record SelectData picked for the
                            // current hour.
                            wd = String.valueOf(WAM_WAVEDIR[selDa]) + "°";
                            wh = String.valueOf(WAM_WAVEHGT[selDa]) + " m.";
                            wp = "Wave Peak : " + String.valueOf(WAM_P_PERIO[selDa]) + " s.";
                            Log.d("....selDa.....", String.valueOf(selDa));

                            final AlertDialog.Builder pointBuilder = new AlertDialog.Builder(MapActivity.this, R.style.CustomDialog);
                            View pointLayout = inflater.inflate(R.layout.alertdialog_custom_view, null);
                            pointBuilder.setView(pointLayout);
                            final TextView mWaveDir = pointLayout.findViewById(R.id.tv_WaveDir);
                            final TextView mWaveH = pointLayout.findViewById(R.id.tv_WaveH);
                            final TextView mPeriod = pointLayout.findViewById(R.id.dialog_perios_Wave);
                            final Button mGraphButton = pointLayout.findViewById(R.id.dialog_graphSeries_btn);
                            final Button mBeaufortButton = pointLayout.findViewById(R.id.dialog_beaufort_btn);
                            final ImageView mImageView = pointLayout.findViewById(R.id.dialog_bf);

                            mWaveDir.setText(wd);
                            mWaveH.setText(wh);
                            mPeriod.setText(wp);
                            // bfImageDialog was set by setWindImage above.
                            mImageView.setImageResource(bfImageDialog);
                            final AlertDialog dialog = pointBuilder.create();

                            mGraphButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    dialog.cancel();
                                    startGraph();
                                }
                            });
                            // The Beaufort button replaces the point dialog with one inflated from
                            // the RLayout chosen by setWindImage.
                            mBeaufortButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    dialog.cancel();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                                    final AlertDialog alertDialog = builder.create();

                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogLayout = inflater.inflate(RLayout,
                                            null);

                                    alertDialog.setView(dialogLayout);
                                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    alertDialog.show();

                                }
                            });
                            dialog.show();
                        } else {
                            // Connected but no usable records, such as a '*' in the file or a
                            // token count not divisible by 12.
                            alertDialog.cancel();
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(MapActivity.this);
                            final AlertDialog errorDialog = errorBuilder.create();

                            LayoutInflater errorInflater = getLayoutInflater();
                            View errorLayout = errorInflater.inflate(R.layout.errornodata, null);

                            errorDialog.setView(errorLayout);

                            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            errorDialog.show();

                        }
                    } else {
                        // Reached when Downloader threw, whatever the cause.
                        alertDialog.cancel();
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(MapActivity.this);
                        final AlertDialog errorDialog = errorBuilder.create();

                        LayoutInflater errorInflater = getLayoutInflater();
                        View errorLayout = errorInflater.inflate(R.layout.please_connect_internet,
                                null);

                        errorDialog.setView(errorLayout);
                        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        errorDialog.show();
                    }
                }
            });

        }
    }
}
