/*
 * Runs MainActivity under Robolectric with a fake magnetometer and checks its readouts, graph,
 * menu and lifecycle. The launch method registers the sensor, cancels the activity's timer and
 * moves to the start of a fresh sweep, so each test begins with an empty series. Tests then push
 * readings with read and advance the graph with tick, which runs the timer task on the test
 * thread. Each tick idles the main looper so that posted UI work is applied before the next
 * assertion.
 */
package selsavex.teksoftz.com.selsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.TimerTask;

/**
 * Launches MainActivity under Robolectric with a magnetometer in its sensor manager, and drives
 * the graph's timer task by hand so that each tick is counted.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;
    private Sensor magnetometer;

    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        // The sensor is added before setup, so it already exists when the activity starts
        // listening on resume.
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(magnetometer);
        activity = controller.setup().get();
        // With the real timer cancelled, the graph moves only when a test calls tick, so point
        // counts stay exact.
        activity.timer.cancel();
        // Runs anything the activity posted to the main thread during setup.
        shadowOf(Looper.getMainLooper()).idle();
        // Lets every test start on an empty series, whatever the timer had already plotted.
        nextSweep();
    }

    private void read(float x, float y, float z) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[] {x, y, z}).build());
    }

    private GraphView graph() {
        return (GraphView) activity.findViewById(R.id.graph);
    }

    @SuppressWarnings("unchecked")
    private LineGraphSeries<DataPoint> plotted() {
        // The newest series is taken as the one being drawn, so a sweep restart shows up as a
        // different object here.
        List<Series> all = graph().getSeries();
        return (LineGraphSeries<DataPoint>) all.get(all.size() - 1);
    }

    private void tick() {
        // The task runs directly on the test thread instead of on the timer's background thread.
        activity.timerTask.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks until the graph starts a new sweep, and returns the sweep that ended. */
    private LineGraphSeries<DataPoint> nextSweep() {
        LineGraphSeries<DataPoint> ended = plotted();
        // Allows at most 51 ticks; if no new series appears by then, the assertNotSame below fails
        // the test instead of looping forever.
        for (int i = 0; i <= 50 && plotted() == ended; i++) {
            tick();
        }
        assertNotSame(ended, plotted());
        return ended;
    }

    @Test
    public void launcherStartsActivityThatListensWhileResumed() {
        assertEquals(MainActivity.class.getName(), controller.getIntent().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.txtUtTot).isShown());
        assertTrue(activity.findViewById(R.id.txtComponents).isShown());
        assertTrue(graph().isShown());
        assertFalse(graph().getSeries().isEmpty());
        assertTrue(sensors.hasListener(activity, magnetometer));

        controller.pause();
        assertFalse(sensors.hasListener(activity, magnetometer));

        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so the
        // check below finds activity.timer cancelled after startTimer, stop and destroy.
        activity.startTimer();
        controller.stop().destroy();
        assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void actionBarAboutShowsCreditsDialogAndOtherItemsNone() {
        // An item id the activity does not handle returns false and must not open a dialog.
        assertFalse(shadowOf(activity).clickMenuItem(android.R.id.copy));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TextView about = (TextView) activity.findViewById(R.id.action_info);
        assertEquals("About", about.getText().toString());
        assertTrue(about.performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertNotNull(dialog.findViewById(R.id.about_credits));
    }

    @Test
    public void readingShowsAxesAndMagnitudeColouredByZone() {
        TextView total = (TextView) activity.findViewById(R.id.txtUtTot);
        TextView axes = (TextView) activity.findViewById(R.id.txtComponents);

        // The magnitude is sqrt(60² + 80² + 0²) = 100. It is shown with three decimals, and the
        // axis line is coloured separately from the total.
        read(60, 80, 0);
        assertEquals("X: 60.000 µT, Y: 80.000 µT, Z: 0.000 µT", axes.getText().toString());
        assertEquals(Color.parseColor("#006CFF"), axes.getCurrentTextColor());
        assertEquals("100.000 µT", total.getText().toString());
        assertEquals(Color.parseColor("#77FF2B"), total.getCurrentTextColor());

        // sqrt(600² + 800²) = 1000, and the total takes a different colour from the 100 µT case.
        read(0, 600, 800);
        assertEquals("1000.000 µT", total.getText().toString());
        assertEquals(Color.parseColor("#FFFF87"), total.getCurrentTextColor());

        // A single axis gives 1500.5 directly, and this higher value gets a third colour.
        read(0, 0, 1500.5f);
        assertEquals("1500.500 µT", total.getText().toString());
        assertEquals(Color.parseColor("#FF0000"), total.getCurrentTextColor());
    }

    @Test
    public void tickPlotsMagnitudeInsideViewport() {
        // sqrt(9 + 16 + 144) = 13 is the magnitude the tick should plot.
        read(3, 4, 12);
        tick();

        // The sweep was empty before this tick, so the first value in 0..50 is the only point.
        DataPoint last = plotted().getValues(0, 50).next();
        assertTrue(last.getX() >= 0 && last.getX() <= 50);
        assertEquals(13, last.getY(), 1e-9);
        Viewport viewport = graph().getViewport();
        assertEquals(0, viewport.getMinX(false), 0);
        assertEquals(50, viewport.getMaxX(false), 0);
        assertEquals(0, viewport.getMinY(false), 0);
        assertEquals(100, viewport.getMaxY(false), 0);
    }

    @Test
    public void strongReadingRaisesCeilingAndWindowMeanRechoosesIt() {
        read(105, 0, 0);
        tick();
        // 155 is 50 above the 105 µT magnitude of this reading.
        assertEquals(155, graph().getViewport().getMaxY(false), 0);

        // Nine more events arrive before the next tick, so ten readings of 105 have been delivered
        // in all when it runs.
        for (int i = 0; i < 9; i++) {
            read(105, 0, 0);
        }
        tick();
        assertEquals(520, graph().getViewport().getMaxY(false), 0);
    }

    @Test
    public void sweepStartsAgainAfterFiftyPoints() {
        LineGraphSeries<DataPoint> ended = nextSweep();
        // The finished sweep ends at x = 49. Only the new, empty series remains on the graph
        // afterwards, because the finished one has been removed.
        assertEquals(49, ended.getHighestValueX(), 0);
        assertEquals(1, graph().getSeries().size());
        assertTrue(plotted().isEmpty());
    }
}
