/*
 * Checks how WeatherTask turns a weather service response into the JSON string it hands to its
 * listener. Listener results are collected in call order. Most tests call onPostExecute directly;
 * the last runs execute against a closed local port with the async executor made synchronous.
 * Cases cover a full response converted to display strings, null, short and weatherless bodies
 * passed through, and a failed connection reported as null.
 */
package com.cyritor.unobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherTaskTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    private WeatherTask task() {
        WeatherTask task = new WeatherTask();
        task.setListener(new WeatherTask.WeatherTaskListener() {
            @Override
            public void onPostExecuteConcluded(String str) {
                results.add(str);
            }

            @Override
            public void onPreExecuteConcluded() {
            }
        });
        return task;
    }

    @Test
    public void aResponseIsPassedOnAsWholeDegreesAndTheLocation() throws Exception {
        // Temperatures are Kelvin: 293.65 − 273.15 = 20.5, shown as 21; 279.15 gives 6 and 301.4
        // gives 28.25, shown as 28, so values round to whole degrees with halves going up.
        task().onPostExecute("{\"weather\":[{\"main\":\"Clear\",\"icon\":\"01d\"}],"
                + "\"main\":{\"temp\":293.65,\"temp_min\":279.15,\"temp_max\":301.4},"
                + "\"name\":\"Cairo\",\"sys\":{\"country\":\"EG\"}}");
        JSONObject weather = new JSONObject(results.get(0));
        assertEquals("21 ℃", weather.getString("current_temp"));
        assertEquals("L: 6°", weather.getString("min_temp"));
        assertEquals("H: 28°", weather.getString("max_temp"));
        assertEquals("Cairo, EG", weather.getString("location"));
        assertEquals("Clear", weather.getString("weather"));
        assertEquals("01d", weather.getString("image_code"));
    }

    @Test
    public void shortOrNullResponsesArePassedOnUnchanged() {
        task().onPostExecute(null);
        // This body is too short to be converted, so the listener gets the raw text, line break
        // included.
        task().onPostExecute("{}\r\n");
        assertNull(results.get(0));
        assertEquals("{}\r\n", results.get(1));
    }

    @Test
    public void aResponseWithNoWeatherIsPassedOnUnchanged() {
        // Without a weather array the conversion is skipped, and the listener is called once with
        // the body itself.
        String body = "{\"main\":{\"temp\":280.0},\"name\":\"Oslo\",\"sys\":{\"country\":\"NO\"}}";
        task().onPostExecute(body);
        assertEquals(1, results.size());
        assertEquals(body, results.get(0));
    }

    @Test
    public void anUnreachableServerGivesNull() throws Exception {
        int closed;
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Background work runs on the calling thread, so execute finishes its request before
        // idle() delivers onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        task().execute("http://localhost:" + closed + "/data/2.5/weather?q=Oslo");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
