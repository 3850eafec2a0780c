/*
 * Robolectric tests of the map screen from end to end. The launcher starts MapActivity, which
 * downloads its map and point files over HTTP from a ForecastSite that serves a temporary folder,
 * reached through the JVM proxy settings. Before each test, startSite copies the map GIFs into
 * that folder and sets the default zone so the local clock reads half past ten. A test then writes
 * point files, launches, runs the main looper until the map shows, and taps cells by screen
 * position. Dialogs, toasts and started intents are read through Robolectric shadows, and pictures
 * are compared by the colour of their centre pixel.
 */
package com.fensafen.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.ForecastSite;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ForecastSite site;
    /**
     * The zone before the test, put back in stopSite because atHalfPast changes the process-wide
     * default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startSite() throws IOException {
        // The maps are copied for each test, so a test may delete one without touching stubs/site.
        Path maps = Files.createDirectories(folder.getRoot().toPath().resolve("wam-wave-wind"));
        try (DirectoryStream<Path> gifs = Files.newDirectoryStream(Paths.get("stubs/site/wam-wave-wind"))) {
            for (Path gif : gifs) {
                Files.copy(gif, maps.resolve(gif.getFileName()));
            }
        }
        site = new ForecastSite(folder.getRoot().toPath());
        site.useAsProxy();
        // Half past ten falls in the slot labelled 10:00, which these tests expect to show map f05
        // and record 1 of a point file.
        atHalfPast(10);
    }

    @After
    public void stopSite() {
        site.close();
        TimeZone.setDefault(zone);
    }

    /** Sets the default zone, which the app reads the hour and day in, to half past the hour now. */
    static void atHalfPast(int hour) {
        long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
        // The offset turns the current UTC minute into hour:30 and is folded into -720..719, so
        // the zone is at most twelve hours off. For example, at 09:50 UTC with hour 10: 630 - 590
        // + 720 = 760, which floorMod keeps, and 760 - 720 = +40 gives GMT+00:40, which reads
        // 10:30. Seconds are dropped, so the clock can drift by up to a minute, well inside the
        // half hour.
        long offset = Math.floorMod(hour * 60 + 30 - minuteOfDay + 720, 1440) - 720;
        // The sign is chosen separately because the hours and minutes are printed from the
        // absolute value, so an offset of -330 gives GMT-05:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Starts the app as Android does: the launcher, then the activity that it asked for. */
    static MapActivity launch() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent the launcher passed to startActivity, with its KEY_MAIN extra, is handed on
        // to MapActivity.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(MapActivity.class, started).setup().get();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 10 ms sleep and looper pass, for up to 1000 rounds;
        // a timeout fails nothing by itself, and the caller's assertions decide.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ImageView awaitMap(MapActivity map) throws InterruptedException {
        ImageView image = map.findViewById(R.id.image_view);
        // The drawable stays null until the download's result reaches the main looper, which
        // idleUntil keeps running.
        idleUntil(() -> image.getDrawable() != null);
        return image;
    }

    private void writePoint(int column, int row, int windField) throws IOException {
        writePoint(column, row, windField, 0);
    }

    /**
     * The point file of a cell: records from 07:00 the given days before today to tomorrow, record i with wave
     * direction 10 i.
     */
    private void writePoint(int column, int row, int windField, int daysBefore) throws IOException {
        // Records start at 07:00 on the local day daysBefore days back, in the zone atHalfPast
        // set; the stamp format below drops the minutes.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.add(Calendar.DATE, -daysBefore);
        SimpleDateFormat stamp = new SimpleDateFormat("yyMMddHH");
        StringBuilder text = new StringBuilder();
        // There are eight three-hour records per day: sixteen cover two days from today, and each
        // earlier day adds eight, so today's 07:00 record is always at index 8 × daysBefore.
        int records = 8 * daysBefore + 16;
        for (int i = 0; i < records; i++) {
            // After the stamp come these fields: 5000 + 100 i, shown as a 5.1 s period for i = 1;
            // 10 i as the wave direction; 10 + i, shown as 1.1 m; 180 + i as the wind direction;
            // and the wind field. The wind field is set only on the last record, and divided by
            // five it gives the knots.
            text.append(String.format("%s  1  2  %d  100  5  6  %d  %d  9  %d  %d%n", stamp.format(time.getTime()),
                    5000 + 100 * i, 10 * i, 10 + i, 180 + i, i == records - 1 ? windField : 0));
            time.add(Calendar.HOUR_OF_DAY, 3);
        }
        writePoint(column, row, text.toString());
    }

    private void writePoint(int column, int row, String text) throws IOException {
        Path points = Files.createDirectories(folder.getRoot().toPath().resolve("Spectrum01/ascii-point/121x121"));
        // File names use the 1-based, zero-padded column and then row, so cell (60, 30) is
        // Point061-031.txt.
        Files.write(points.resolve(String.format("Point%03d-%03d.txt", column + 1, row + 1)), text.getBytes());
    }

    private static void touch(MapActivity map, int action, float x, float y) {
        // Events go to the view R.id.ttee with zero times and meta state, and x and y are taken as
        // that view's coordinates.
        map.findViewById(R.id.ttee).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The centre of a cell, with the cell size that the app works out from the display. */
    private static PointF centre(MapActivity map, int column, int row) {
        Point size = new Point();
        map.getWindowManager().getDefaultDisplay().getSize(size);
        // A cell is a 121st of the display each way, and the row height is further divided by
        // 1.04; adding 0.5 aims at the middle of the cell so rounding can't land on a neighbour.
        return new PointF((column + 0.5f) * size.x / 121f, (row + 0.5f) * size.y / 121f / 1.04f);
    }

    private static void tap(MapActivity map, int column, int row) {
        PointF centre = centre(map, column, row);
        touch(map, MotionEvent.ACTION_DOWN, centre.x, centre.y);
        // The press sets the coordinates, and the tests that tap and then read shownDialog rely on
        // the release to open the point's dialog.
        touch(map, MotionEvent.ACTION_UP, centre.x, centre.y);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Starts the app, waits for the map and taps a cell. */
    private static MapActivity launchAndTap(int column, int row) throws InterruptedException {
        MapActivity map = launch();
        awaitMap(map);
        tap(map, column, row);
        return map;
    }

    /** The view that the latest dialog shows in its custom panel. */
    private static View shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Error dialogs put a TextView in this panel and the Beaufort button puts an ImageView, so
        // callers cast as they need.
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static int colour(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int colour(Drawable drawable) {
        return colour(((BitmapDrawable) drawable).getBitmap());
    }

    private static int colour(Activity activity, int drawable) {
        return colour(BitmapFactory.decodeResource(activity.getResources(), drawable));
    }

    /** The colour of the stand-in's map fNN.gif. */
    private int mapColour(int number) throws IOException {
        // The bytes are read from the served folder, so the shown map can be matched to one slot's
        // file.
        byte[] gif = Files.readAllBytes(folder.getRoot().toPath().resolve(String.format("wam-wave-wind/f%02d.gif", number)));
        return colour(BitmapFactory.decodeByteArray(gif, 0, gif.length));
    }

    @Test
    public void launcherOpensTheMapOfTodaysSlot() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(121, started.getIntExtra("KEY_MAIN", 0));

        MapActivity map = launch();
        // The label is the local date followed by the slot's hour, which at half past ten is
        // 10:00.
        String today = new SimpleDateFormat("dd MMMM yyyy  ").format(new Date());
        assertEquals(today + "10:00  ", text(map.findViewById(R.id.tv_time)));
        Bitmap shown = ((BitmapDrawable) awaitMap(map).getDrawable()).getBitmap();
        assertEquals(353, shown.getWidth());
        assertEquals(326, shown.getHeight());
        assertEquals(mapColour(5), colour(shown));
    }

    @Test
    public void touchShowsTheCellsLatitudeAndLongitude() throws Exception {
        MapActivity map = launch();
        awaitMap(map);
        PointF centre = centre(map, 60, 30);
        touch(map, MotionEvent.ACTION_DOWN, centre.x, centre.y);
        // Cell (60, 30) reads 12.48N and 100.00E; column 60 lies halfway between the edge columns'
        // 95.04E and 104.96E, which are checked below.
        assertEquals("Lat: 12.48N   ", text(map.findViewById(R.id.tv_lat_map)));
        assertEquals("  Lon: 100.00E   ", text(map.findViewById(R.id.tv_lon_map)));
        // The point marker moves to the touch position, truncated to whole pixels.
        assertEquals((int) centre.x, map.findViewById(R.id.tv_point).getX(), 0f);
        assertEquals((int) centre.y, map.findViewById(R.id.tv_point).getY(), 0f);
    }

    @Test
    public void touchesAtAndPastTheEdgesTakeTheEdgeCells() throws Exception {
        MapActivity map = launch();
        awaitMap(map);
        // A touch at the origin maps to cell (0, 0), and one far past the display maps to the last
        // cell, (120, 120).
        touch(map, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals("Lat: 14.96N   ", text(map.findViewById(R.id.tv_lat_map)));
        assertEquals("  Lon: 95.04E   ", text(map.findViewById(R.id.tv_lon_map)));
        touch(map, MotionEvent.ACTION_DOWN, 10000, 10000);
        assertEquals("Lat: 5.04N   ", text(map.findViewById(R.id.tv_lat_map)));
        assertEquals("  Lon: 104.96E   ", text(map.findViewById(R.id.tv_lon_map)));
    }

    @Test
    public void releaseShowsTheCurrentRecordOfThePoint() throws Exception {
        // At 10:30 the current record is index 1, with direction 10, height field 11 and period
        // field 5100.
        writePoint(60, 30, 20);
        MapActivity map = launchAndTap(60, 30);
        View dialog = shownDialog();
        assertEquals("10.0°", text(dialog.findViewById(R.id.tv_WaveDir)));
        assertEquals("1.1 m.", text(dialog.findViewById(R.id.tv_WaveH)));
        assertEquals("Wave Peak : 5.1 s.", text(dialog.findViewById(R.id.dialog_perios_Wave)));
        // Only the last record has wind, field 20, which is 4 knots and must be drawn as slide03.
        assertEquals(colour(map, R.drawable.slide03),
                colour(((ImageView) dialog.findViewById(R.id.dialog_bf)).getDrawable()));

        // With d as the day of the month, starting d days back puts the first record on the last
        // day of the previous month, so finding today's record must cross a month end.
        int sinceLastMonthsEnd = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        writePoint(61, 30, 20, sinceLastMonthsEnd);
        tap(map, 61, 30);
        // Today's 07:00 record is index 8d and the 10:00 one is 8d + 1, so on the 3rd, for
        // example, the direction is 250.0°.
        assertEquals(10 * (8 * sinceLastMonthsEnd + 1) + ".0°", text(shownDialog().findViewById(R.id.tv_WaveDir)));
    }

    @Test
    public void pointWithoutDataOrWithoutConnectionShowsItsMessage() throws Exception {
        // A record whose fields are asterisks gives the no-data message.
        writePoint(5, 5, "26121207  ****  ****\n");
        MapActivity map = launchAndTap(5, 5);
        TextView noData = (TextView) map.getLayoutInflater().inflate(R.layout.errornodata, null);
        assertEquals(noData.getText(), ((TextView) shownDialog()).getText());

        // Cell (6, 5) has no file, so the server answers 404, which the app reports with the
        // connect-to-internet message.
        tap(map, 6, 5);
        TextView noConnection = (TextView) map.getLayoutInflater().inflate(R.layout.please_connect_internet, null);
        assertEquals(noConnection.getText(), ((TextView) shownDialog()).getText());

        // The record is well formed, but its only stamp is at 07, never the 10:00 slot that half
        // past ten asks for.
        writePoint(7, 5, "26121207 1 2 3 4 5 6 7 8 9 10 11 12\n");
        tap(map, 7, 5);
        assertEquals(noData.getText(), ((TextView) shownDialog()).getText());
    }

    @Test
    public void mapThatFailsToDownloadIsToldOf() throws Exception {
        // The 10:00 slot's map now gets a 404.
        Files.delete(folder.getRoot().toPath().resolve("wam-wave-wind/f05.gif"));
        MapActivity map = launch();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Map download failed.", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) map.findViewById(R.id.image_view)).getDrawable());
    }

    @Test
    public void beaufortButtonOpensThePictureOfTheWindsBand() throws Exception {
        // Wind field 60 is 12 knots, expected as slide05 behind the Beaufort button.
        writePoint(60, 30, 60);
        MapActivity map = launchAndTap(60, 30);
        shownDialog().findViewById(R.id.dialog_beaufort_btn).performClick();
        ImageView picture = (ImageView) shownDialog();
        assertEquals(colour(map, R.drawable.slide05), colour(picture.getDrawable()));
    }

    @Test
    public void highestWindPicksItsBandsPicture() throws Exception {
        // Divided by five these are 0, 1, 3.8, 4, 7, 11, 17, 22, 27.6, 30, 34, 41, 48, 56 and 64
        // knots; the pairs 5 and 19, and 110 and 138, must share a picture.
        int[] windFields = {0, 5, 19, 20, 35, 55, 85, 110, 138, 150, 170, 205, 240, 280, 320};
        int[] pictures = {R.drawable.slide01, R.drawable.slide02, R.drawable.slide02, R.drawable.slide03,
                R.drawable.slide04, R.drawable.slide05, R.drawable.slide06, R.drawable.slide07, R.drawable.slide07,
                R.drawable.slide08, R.drawable.slide09, R.drawable.slide10, R.drawable.slide11, R.drawable.slide12,
                R.drawable.slide13};
        for (int i = 0; i < windFields.length; i++) {
            // Each case gets its own cell along row 0, with the wind only on that file's last
            // record.
            writePoint(i, 0, windFields[i]);
        }
        MapActivity map = launch();
        awaitMap(map);
        for (int i = 0; i < windFields.length; i++) {
            tap(map, i, 0);
            View dialog = shownDialog();
            assertEquals("knots " + windFields[i] / 5f, colour(map, pictures[i]),
                    colour(((ImageView) dialog.findViewById(R.id.dialog_bf)).getDrawable()));
        }
    }

    @Test
    public void graphButtonStartsTheChartWithThePointsScaledSeries() throws Exception {
        writePoint(60, 30, 100);
        MapActivity map = launchAndTap(60, 30);
        shownDialog().findViewById(R.id.dialog_graphSeries_btn).performClick();
        Intent graph = shadowOf(map).getNextStartedActivity();
        assertEquals(GraphAct.class.getName(), graph.getComponent().getClassName());
        // The intent carries all sixteen records, starting from today's 07:00 record rather than
        // from the current slot.
        assertEquals(16, graph.getIntExtra("pnPoints", 0));
        String first = new SimpleDateFormat("yyMMdd").format(new Date()) + "07";
        assertEquals(first, graph.getStringArrayExtra("pWAM_DAY")[0]);
        float[] period = graph.getFloatArrayExtra("pWAM_P_PERIO");
        float[] direction = graph.getFloatArrayExtra("pWAM_WAVEDIR");
        float[] height = graph.getFloatArrayExtra("pWAM_WAVEHGT");
        float[] windDirection = graph.getFloatArrayExtra("pWAM_WINDDIR");
        float[] wind = graph.getFloatArrayExtra("pWAM_WINDSPD");
        // Index 3 holds raw 5300, 30, 13, 183 and 0, so the period is divided by 1000, the height
        // by 10, and the directions are passed unchanged.
        assertArrayEquals(new float[]{5.3f, 30f, 1.3f, 183f, 0f}, new float[]{period[3], direction[3], height[3],
                windDirection[3], wind[3]}, 1e-4f);
        // The last record's wind field of 100 arrives as 100 / 5 = 20.
        assertEquals(20f, wind[15], 1e-4f);
    }

    @Test
    public void eachHourShowsItsSlotsMapAndRecord() throws Exception {
        for (int hour = 0; hour < 24; hour++) {
            atHalfPast(hour);
            // Slots run every three hours from 07:00, and hours 0 to 6 fall in the slots at the
            // end of the day. For example, hour 2 gives (2 + 18) % 24 / 3 = 6, labelled (7 + 18) %
            // 24 = 01:00, with map f10 and record 6.
            int slot = (hour + 18) % 24 / 3;
            // The file is rewritten on each pass so that its first record is 07:00 of the day in
            // the newly set zone.
            writePoint(60, 30, 0);
            MapActivity map = launch();
            String time = text(map.findViewById(R.id.tv_time));
            assertTrue(time, time.endsWith(String.format("  %02d:00  ", (7 + 3 * slot) % 24)));
            // Maps f04 to f11 serve the eight slots in order.
            assertEquals(mapColour(4 + slot), colour(awaitMap(map).getDrawable()));
            tap(map, 60, 30);
            assertEquals("hour " + hour, 10 * slot + ".0°",
                    text(shownDialog().findViewById(R.id.tv_WaveDir)));
        }
    }

    @Test
    public void mapViewDrawsTheBundledMapOverTheWholeView() {
        // The view is built on its own, with the launched activity only as its context; measure
        // and layout give it a size of 200 × 300.
        MapView view = new MapView(launch());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
        Bitmap drawn = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int map = colour(BitmapFactory.decodeResource(view.getResources(), R.drawable.f04));
        // Both far corners must carry the colour at the bundled image's centre, so the map has to
        // reach every edge of the view.
        assertEquals(map, drawn.getPixel(0, 0));
        assertEquals(map, drawn.getPixel(199, 299));
    }
}
