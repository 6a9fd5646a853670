package selsavex.teksoftz.com.selsavex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the magnetometer, shows each axis and the field magnitude in µT with a colour zone, and
 * plots the magnitude on a graph that a 50 ms timer redraws.
 */
public class MainActivity extends ActionBarActivity implements SensorEventListener {

    //class level
    static boolean AutoScrollX;
    static boolean Lock;
    private SensorManager mSensorManager;
    private Sensor mMagnetometer;
    private double uT_avg_graph = 0;
    private double uT_tot;
    private double uT_avg = 0;
    private int uT_count = 1;
    private int uT_count_avg = 1;
    private int regression_ratio = 5;
    private int regression_avg_ratio = 10;
    private boolean is_regression = false;
    private boolean is_regression_graph_avg = true;
    private boolean graph_plot = false;
    private int graphic_int = 0;
    private static double graph2LastXValue = 0;
    private int graphic_x = 0;
    private LineGraphSeries<DataPoint> series;
    /**
     * Upper Y bound of the graph; raised by strong readings and reset to a band after each
     * averaging window.
     */
    private int graphic_maximum_boundary_y = 100;
    private int graphic_ratio = 50;


    //timer class level
    Timer timer;
    TimerTask timerTask;

    //we are going to use a handler to be able to run in our TimerTask
    final Handler handler = new Handler();


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create our Sensor Manager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Get the magnetometer
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        series = new LineGraphSeries<DataPoint>();
        GraphView graph = (GraphView) findViewById(R.id.graph);
        graph.addSeries(series);

        //Start the graph timer.
        startTimer();


    }


    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.e("Accuracy", "" + accuracy);
    }//End onAccuracyChanged()

    //** Show the About page dialog */
    protected void showAbout() {
        // Inflate the about message contents
        View messageView = getLayoutInflater().inflate(R.layout.about, null, false);

        // Force the credits text to always use its default color.
        TextView textView = (TextView) messageView.findViewById(R.id.about_credits);
        int defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }//End showAbout()


    public final void onSensorChanged(SensorEvent event) {
        // The magnetometer returns 3 values, one for each axis.
        double uT_X = event.values[0];
        double uT_Y = event.values[1];
        double uT_Z = event.values[2];

        //caculate total resultant vector
        uT_tot = Math.sqrt(Math.pow(uT_X, 2) + Math.pow(uT_Y, 2) + Math.pow(uT_Z, 2));

        // The ceiling only grows here and keeps 50 µT of headroom, e.g. 137.4 µT rounds to 137 and
        // gives 187.
        if (uT_tot > graphic_maximum_boundary_y) {

            graphic_maximum_boundary_y = (int) (Math.round(uT_tot) + 50);

        }

        if (is_regression_graph_avg) {
            // Collects readings for one window of regression_avg_ratio readings before the ceiling
            // is re-chosen.
            if ((uT_count_avg) < regression_avg_ratio) {
                uT_avg_graph = uT_avg_graph + uT_tot;
                uT_count_avg = uT_count_avg + 1;

            } else if ((uT_count_avg) == regression_avg_ratio) {

                uT_avg_graph = uT_avg_graph + uT_tot;

                double uT_avg_window = uT_avg_graph / uT_count_avg;//set ref value
                // Picks the ceiling band from the window mean; a mean of exactly 50, 100, 500 or
                // 1000, or of 2000 and over, matches no band and leaves the ceiling as it was.
                if (uT_avg_window < 50) {
                    graphic_maximum_boundary_y = 60;
                }
                if (uT_avg_window < 100 && uT_avg_window > 50) {
                    graphic_maximum_boundary_y = 120;
                }
                if (uT_avg_window < 500 && uT_avg_window > 100) {
                    graphic_maximum_boundary_y = 520;

                }
                if (uT_avg_window < 1000 && uT_avg_window > 500) {
                    graphic_maximum_boundary_y = 1300;
                }
                if (uT_avg_window < 2000 && uT_avg_window > 1000) {
                    graphic_maximum_boundary_y = 2300;
                }

                // Starts the next window empty so each band choice rests on fresh readings.
                uT_avg_graph = 0;
                uT_count_avg = 1;

            }

        }

        // Off by default; when on, the displayed and graphed magnitude becomes the running mean of
        // up to regression_ratio readings, e.g. readings 10 then 20 show 10 then 15, and the sum
        // restarts after the fifth.
        if (is_regression) {
            // until uT_count < regression_ratio
            if ((uT_count) < regression_ratio) {

                uT_avg = uT_avg + uT_tot;
                uT_tot = (uT_avg) / (uT_count);
                uT_count = uT_count + 1;
                //when uT_count is reached the ratio
            } else if ((uT_count) == regression_ratio) {

                uT_avg = uT_avg + uT_tot;
                uT_tot = ((uT_avg) / (uT_count));//set ref value
                uT_avg = 0;
                uT_count = 1;

            }
        }

        DecimalFormat commaFormat = new DecimalFormat("0.000");
        String uT_X_text = commaFormat.format(uT_X);
        String uT_Y_text = commaFormat.format(uT_Y);
        String uT_Z_text = commaFormat.format(uT_Z);
        String uT_tot_text = commaFormat.format(uT_tot);

        TextView mUT_Components = (TextView) findViewById(R.id.txtComponents);
        TextView mUT_Tot = (TextView) findViewById(R.id.txtUtTot);

        mUT_Components.setText("X: " + uT_X_text + " µT, " + "Y: " + uT_Y_text + " µT, " + "Z: " + uT_Z_text + " µT");//In micro-Tesla
        mUT_Tot.setText(uT_tot_text + " µT");//In micro-Tesla


        mUT_Components.setTextColor(Color.parseColor("#006CFF"));

        //Zone: 0 - 100 µT
        if (uT_tot <= 100) {
            mUT_Tot.setTextColor(Color.parseColor("#77FF2B"));

        }//Zone: 100 - 1000 µT
        else if (uT_tot > 100 && uT_tot <= 1000) {
            mUT_Tot.setTextColor(Color.parseColor("#FFFF87"));

        }//Zone: Over 1000 µT
        else if (uT_tot > 1000) {
            mUT_Tot.setTextColor(Color.parseColor("#FF0000"));

        }

        GraphView graph = (GraphView) findViewById(R.id.graph);


        // graph_plot stays false in this class, so the timer task below does the drawing.
        if (graph_plot) {
            // until graphic_int < graphic_ratio
            if ((graphic_int) < graphic_ratio) {

                // Keeps at most 40 points and scrolls to the newest.
                series.appendData(new DataPoint(graphic_x, uT_tot), true, 40);
                graph.addSeries(series);

                //when graphic_int is reached the ratio
            } else if ((graphic_int) == graphic_ratio) {


                // After graphic_ratio points the series is replaced, so the plot restarts from the
                // left.
                graph.removeAllSeries();

                series = new LineGraphSeries<DataPoint>();
                graphic_int = 0;


            }
            graphic_int++;
            graphic_x++;
        }


    }

    protected void onResume() {
        super.onResume();
        // Register this class as a listener for the magnetometer
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }//End onResume()

    //
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 50ms the TimerTask will run every 50ms
        timer.schedule(timerTask, 50, 50);
    }

    /**
     * Sets up the task that redraws the graph on the UI thread.
     */
    public void initializeTimerTask() {
        // The timer runs on its own thread; views may only be touched on the UI thread, so the
        // work is posted through the handler created with the activity.
        timerTask = new TimerTask() {
            public void run() {

                handler.post(new Runnable() {

                    public void run() {
                        GraphView graph = (GraphView) findViewById(R.id.graph);


                        // One point per tick; at 50 ms a full sweep of 50 points covers about 2.5
                        // s.
                        if ((graphic_int) < graphic_ratio) {

                            // The point cap is never reached because the series is replaced every
                            // graphic_ratio points.
                            series.appendData(new DataPoint(graphic_int, uT_tot), true, 400000);


                        } //when graphic_int is reached the ratio
                        else if ((graphic_int) == graphic_ratio) {

                            graph.removeAllSeries();
                            series = new LineGraphSeries<DataPoint>();

                            graphic_int = 0;

                        }

                        graph.addSeries(series);

                        //graphic input X and Y parameter settings
                        graph.getViewport().setXAxisBoundsManual(true);
                        // Fixed X range so one sweep fills the width instead of the axis rescaling
                        // on every point.
                        graph.getViewport().setMinX(0);
                        graph.getViewport().setMaxX(graphic_ratio);


                        // Y runs from zero to the current ceiling, so a change in the ceiling
                        // rescales the next frame.
                        graph.getViewport().setYAxisBoundsManual(true);
                        graph.getViewport().setMinY(0);
                        graph.getViewport().setMaxY(graphic_maximum_boundary_y);

                        graphic_int = graphic_int + 1;

                     }
                });
            }
        };
    }


    @Override
    protected void onPause() {
        // Unregistering stops sensor callbacks while the activity is not visible; onResume
        // registers again.
        super.onPause();

        // Unregister the listener
        mSensorManager.unregisterListener(this);
    }//End onPause

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the graph timer so its thread no longer posts redraws for this activity.
        timer.cancel();
    }//End onDestroy




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        // Handle item selection
        if (item.getItemId() == R.id.action_info) {
            showAbout();
            wasHandled = true;
        }

        // Items not handled here fall back to the default handling.
        return wasHandled || super.onOptionsItemSelected(item);
    }
}
