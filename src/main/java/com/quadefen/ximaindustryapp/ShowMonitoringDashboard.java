/*
 * Feeds a live monitoring readout by polling the shared bytes in Utils.dashboard_data and passing
 * four decoded channel values to the static on_dashboard_monitoring_ready listener. onPreExecute
 * creates the Handler on the thread that calls execute, so the Runnable posted from doInBackground
 * runs on that thread's looper. It runs first after 1000 ms and then every 50 ms, for as long as
 * MonitoringActivity is the top activity and the task is not cancelled.
 */
package com.quadefen.ximaindustryapp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.nio.ByteBuffer;
import java.util.List;

public class ShowMonitoringDashboard extends AsyncTask<Void, Void, Void> {

    int plot_counter = 0;
    Handler handler;
    LineGraphSeries<DataPoint> series;
    double graph2LastXValue1 = 0;
    /**
     * Static, so every instance shares it; the screen that wants the values must assign it before
     * ticks begin.
     */
    public static onMonitoringReady on_dashboard_monitoring_ready;
    Context cntx;

    public ShowMonitoringDashboard(Context context) {
        cntx = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        final Runnable r = new Runnable() {

            public void run() {

                // Checked on every tick: after cancel(), the next run neither reads data nor
                // reposts itself, which ends the loop.
                if (!isCancelled()) {
                    try {
                        // Reads the first eight bytes as four 16-bit values, one per monitoring channel.
                        // Bytes 0x34, 0x12 give 0x1234 = 4660.
                        byte[] datavalue = Utils.dashboard_data;


                        byte[] buffer = new byte[2];
                        ByteBuffer wrapped = ByteBuffer.wrap(buffer);
                        // values arrive little-endian; swap bytes to read them as big-endian shorts
                        buffer[0] = datavalue[1];
                        buffer[1] = datavalue[0];
                        // getShort reads a signed value, so each channel spans -32768 to 32767;
                        // bytes 0xFF, 0xFF give -1.
                        short channel1 = wrapped.getShort(0);
                        buffer[0] = datavalue[3];
                        buffer[1] = datavalue[2];
                        short channel2 = wrapped.getShort(0);
                        buffer[0] = datavalue[5];
                        buffer[1] = datavalue[4];
                        short channel3 = wrapped.getShort(0);
                        buffer[0] = datavalue[7];
                        buffer[1] = datavalue[6];
                        short channel4 = wrapped.getShort(0);

                        // The shorts widen to float here, so 4660 arrives as 4660.0.
                        on_dashboard_monitoring_ready.setdashboard(channel1, channel2, channel3, channel4);

                        // getRunningTasks(1) returns only the front task; its short class name
                        // begins with "." for activities inside the app's own package, which the
                        // check below matches against.
                        ActivityManager am = (ActivityManager) cntx.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                        String top_activity = "" + taskInfo.get(0).topActivity.getShortClassName();
                        // keep polling only while the monitoring screen is in front
                        if (top_activity.contains(".MonitoringActivity")) {
                            handler.postDelayed(this, 50);
                        }

                        plot_counter++;
                    } catch (Exception ex) {
                        // Any exception, such as data shorter than eight bytes or no listener
                        // assigned yet, lands here and retries after 50 ms whatever activity is in
                        // front.
                        handler.postDelayed(this, 50);
                    }

                }

            }
        };

        // This only schedules the first tick; doInBackground returns at once, so onPostExecute
        // runs while polling is still going on.
        handler.postDelayed(r, 1000);

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        // The handler and counters are created fresh in each run before doInBackground posts to
        // the handler.
        plot_counter = 0;
        graph2LastXValue1 = 0;
        handler = new Handler();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    public interface onMonitoringReady {
        public void setdashboard(float channel1, float channel2, float channel3, float channel4);
    }
}
