/*
 * Checks the small reusable parts on plain views in a bare Robolectric activity, with the main
 * looper paused so every step is idled explicitly. CircularImageView is drawn onto a recording
 * canvas, and the circles it drew are inspected for centre, radius and paint. The touch listeners
 * are driven with synthetic touches on a three-row list, the cache size is read for each stored
 * location, and sampled curve values are compared. The IOUtils copy helpers are checked for UTF-8
 * text, returned counts and a count too big for an int.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.CircularImageView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The small parts the screens are built from. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PartsTest {

    /** Draws the view on a 100 x 100 canvas, which records the circles drawn (LEGACY graphics). */
    private static ShadowCanvas draw(View view) {
        // Exact 100 px specs make the view square, so every circle is centred at 50,50 as circle()
        // expects.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The paint of the circle drawn index-th, after checking it is centred in the square with the given radius. */
    private static Paint circle(ShadowCanvas canvas, int index, float radius) {
        // A delta of 0 requires exact centres and radii.
        ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(index);
        assertEquals(50, circle.centerX, 0);
        assertEquals(50, circle.centerY, 0);
        assertEquals(radius, circle.radius, 0);
        return circle.paint;
    }

    /** Checks the paint fills with the green photo, scaled to the square. */
    private static void assertPhoto(Paint paint) {
        assertTrue(paint.getShader() instanceof BitmapShader);
        // mBitmap is read by reflection to get the bitmap the shader paints; the 40 px photo must
        // arrive scaled to 100 px.
        Bitmap shaded = ReflectionHelpers.getField(paint.getShader(), "mBitmap");
        assertEquals(100, shaded.getWidth());
        assertEquals(Color.GREEN, shaded.getPixel(50, 50));
    }

    @Test
    public void circularImageViewDrawsARoundImageInItsBorder() {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A green fill makes any pixel of the scaled photo recognisable.
        photo.eraseColor(Color.GREEN);
        CircularImageView view = new CircularImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(photo);
        ShadowCanvas drawn = draw(view);
        assertEquals(2, drawn.getCirclePaintHistoryCount());
        assertEquals("Bitmap (100 x 100)", drawn.getDescription());   // no bitmap or colour besides, so outside the ring stays clear
        // With the default 4 px border, the ring's radius is 46 and the photo's is 42, which is
        // four less.
        Paint ring = circle(drawn, 0, 46);
        assertEquals(Color.WHITE, ring.getColor());             // the default 4 px white ring
        assertNull(ring.getShader());
        assertPhoto(circle(drawn, 1, 42));

        // After setBorderWidth(10) the ring stays at 46 while the photo shrinks to 36, ten less.
        // The photo's radius is the ring's radius minus the border width.
        view.setBorderColor(Color.BLUE);
        view.setBorderWidth(10);
        drawn = draw(view);
        assertEquals(2, drawn.getCirclePaintHistoryCount());
        assertEquals(Color.BLUE, circle(drawn, 0, 46).getColor());
        assertPhoto(circle(drawn, 1, 36));

        // With the border attribute false the photo takes the full radius of 46, the same as the
        // ring circle drawn before it.
        view = new CircularImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.border, "false").build());
        view.setImageBitmap(photo);
        drawn = draw(view);
        circle(drawn, 0, 46);                                   // no ring shows: the image covers it whole
        assertPhoto(circle(drawn, 1, 46));
    }

    @Test
    public void circularImageViewFillsTheCircleWithADrawableWithoutSize() {
        CircularImageView view = new CircularImageView(RuntimeEnvironment.getApplication());
        // A ColorDrawable has no intrinsic size, yet it must still be scaled into a 100 px shader
        // bitmap.
        view.setImageDrawable(new ColorDrawable(Color.GREEN));
        assertPhoto(circle(draw(view), 1, 42));
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // Meta state is 0. Each event is idled through the paused looper so any messages posted by
        // gesture handling run at once.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, now, now, x, y);
        // Up comes 50 ms after down, short enough to count as a tap.
        touch(view, MotionEvent.ACTION_UP, now, now + 50, x, y);
    }

    /** A laid-out list of three 50 px rows; a click on a row's own view adds "view <n>". */
    private static RecyclerView list(final List<String> events) {
        // A bare Activity gives the list a window to lay out in. With 50 px rows, y 0-49 is row 0,
        // 50-99 is row 1 and 100-149 is row 2.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                holder.itemView.setOnClickListener(v -> events.add("view " + position));
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void recyclerItemClickListenerReportsTapsAndLongPressesOnRows() {
        final List<String> events = new ArrayList<>();
        // The rows' own click events go to a list that is thrown away, so only the item listener's
        // events are recorded.
        RecyclerView list = list(new ArrayList<>());
        list.addOnItemTouchListener(new RecyclerItemClickListener(list.getContext(), list, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                events.add("click " + position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                events.add("long " + position);
            }
        }));
        // y 75 falls in row 1, so the tap reports click 1.
        tap(list, 10, 75);
        tap(list, 10, 400);                                  // below the rows
        long now = SystemClock.uptimeMillis();
        // y 120 is row 2. Holding down for a second of looper time lets the long press fire, and
        // the later up adds no click.
        touch(list, MotionEvent.ACTION_DOWN, now, now, 10, 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, now, now + 1000, 10, 120);
        assertEquals("[click 1, long 2]", events.toString());
    }

    @Test
    public void touchLockListenerBlocksTapsOnRowsWhileDisabled() {
        List<String> events = new ArrayList<>();
        RecyclerView list = list(events);
        // Built with false, the lock keeps taps from reaching the rows' own click listeners;
        // setEnabled(true) lets them through.
        TouchLockListener lock = new TouchLockListener(false);
        list.addOnItemTouchListener(lock);
        tap(list, 10, 25);
        assertTrue(events.isEmpty());
        lock.setEnabled(true);
        tap(list, 10, 25);
        assertEquals("[view 0]", events.toString());
    }

    @Test
    public void cacheSizeFollowsTheStoredPlace() {
        // With nothing stored the size is 200, the same as for location 0 and for an unknown value
        // such as 7.
        assertEquals(200, CacheSizeResolver.getCacheSize(RuntimeEnvironment.getApplication()));
        int[][] sizes = {{0, 200}, {1, 100}, {2, 300}, {3, 400}, {7, 200}};
        for (int[] size : sizes) {
            // commit writes synchronously, so the very next getCacheSize reads the new location.
            RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putInt("key_cache_location", size[0]).commit();
            assertEquals(size[1], CacheSizeResolver.getCacheSize(RuntimeEnvironment.getApplication()));
        }
    }

    private static void assertCurve(com.nightonke.boommenu.a.a_2 curve, float... pointsAndValues) {
        // Reads the varargs as point and value pairs, so 0.5f, 0.234375f checks the value at 0.5.
        // Each is compared within 1e-3, and the curve's class and point are named on failure.
        for (int i = 0; i < pointsAndValues.length; i += 2)
            assertEquals(curve.getClass().getName() + " at " + pointsAndValues[i], pointsAndValues[i + 1], curve.a(pointsAndValues[i]), 1e-3);
    }

    @Test
    public void easingCurvesGiveTheirValues() {
        // Each curve is pinned to 0 at 0 and 1 at 1. The middle points include expected values
        // below 0 and above 1, so a curve clamped to the unit range would fail.
        assertCurve(new com.nightonke.boommenu.a.b(), 0, 0, 0.25f, -0.0869f, 0.5f, -0.0637f, 1, 1);
        assertCurve(new com.nightonke.boommenu.a.c(), 0, 0, 0.5f, 0.234375f, 1, 1);
        assertCurve(new com.nightonke.boommenu.a.f(), 0, 0, 0.5f, -0.015625f, 1, 1);
        assertCurve(new com.nightonke.boommenu.a.i(), 0, 0, 0.25f, 0.1171875f, 0.5f, 0.5f, 1, 1);
        assertCurve(new com.nightonke.boommenu.a.l(), 0, 0, 0.5f, 0.5f, 1, 1);
        assertCurve(new com.nightonke.boommenu.a.w(), 0, 0, 1 / 2.75f, 1, 1.5f / 2.75f, 0.75f, 0.5f, 0.765625f, 2.25f / 2.75f, 0.9375f, 1, 1);
        assertCurve(new com.nightonke.boommenu.a.z(), 0, 0, 0.15f, 1.3536f, 0.5f, 1.015625f, 1, 1);
    }

    @Test
    public void streamsAreReadAsUtf8AndCopiesCounted() throws Exception {
        // Repeats two-byte and three-byte UTF-8 characters past 5000 chars, long enough to cross
        // read-buffer boundaries without splitting a character.
        StringBuilder text = new StringBuilder();
        while (text.length() < 5000) text.append("héllo ✓ ");
        assertEquals(text.toString(), IOUtils.toString(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), "UTF-8"));

        StringWriter out = new StringWriter();
        // copy returns the number of chars copied. copyLarge with a one-char buffer still counts
        // all three and appends to the same writer.
        assertEquals(5, IOUtils.copy(new StringReader("hello"), out));
        assertEquals(3L, IOUtils.copyLarge(new StringReader("abc"), out, new char[1]));
        assertEquals("helloabc", out.toString());

        Reader endless = new StringReader("") {   // 2^31 chars, one more than an int holds
            // Each read claims min(length, left) chars without filling the buffer, and returns -1
            // once left reaches 0.
            long left = 1L << 31;

            @Override
            public int read(char[] buffer, int offset, int length) {
                int n = (int) Math.min(length, left);
                left -= n;
                return n == 0 ? -1 : n;
            }
        };
        // Discards everything written, since only the returned count matters.
        Writer nowhere = new StringWriter() {
            @Override
            public void write(char[] buffer, int offset, int length) {
            }
        };
        // copy returns an int, and it gives -1 when more than Integer.MAX_VALUE chars were copied,
        // so 2^31 chars must yield -1.
        assertEquals(-1, IOUtils.copy(endless, nowhere));
    }
}
