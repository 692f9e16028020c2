/*
 * Fetches a weather JSON response over HTTP off the main thread, then on the main thread reduces
 * it to a small JSON object with icon code, condition, location and temperatures converted from
 * Kelvin. The reduced string, or the raw response if parsing fails, or null if the fetch failed,
 * goes to the listener's onPostExecuteConcluded. setListener has to be called before execute for
 * onPreExecuteConcluded to fire. The fields keep the values from the last parse.
 */
package com.cyritor.unobox;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//AsyncTask Thread String for OnPreExecute, DoInBackground, and OnPostExecute

public class WeatherTask extends AsyncTask<String,String,String> {

    //Listener notified from onPreExecute and onPostExecute
    private WeatherTaskListener wListener ;
    /**
     * Holds the last reduced JSON string built in onPostExecute.
     */
    String data= null;
    String weather = null;
    String image_code = null;
    String location = null;
    String temp = null;
    String min_temp = null;
    String max_temp = null;

    //And we have to set the listener for weather task
    public final void setListener (WeatherTaskListener listener) {
        Log.d("Bala", "set listener called weather task");
        wListener = listener;
    }

    //Fetches the weather data from the API URL passed as the first parameter
    @Override
    protected final String doInBackground(String... params) {

        Log.d("Bala", "doinBackground weather task");
        // params[0] is the request URL, and calling execute with no arguments throws here.
        return getWeatherDataFromAPI(params[0]);
    }

    @Override
    protected final void onPreExecute() {

        if (wListener != null) {
            wListener.onPreExecuteConcluded();
        }
    }

    /*After getting Java-Network
    Weather API Data get and process through this interface
* */
    @Override
    protected final void onPostExecute(String weather_data) {

        // A null result from a failed fetch, or a body of five characters or fewer, skips parsing
        // and reaches the listener as is.
        if (weather_data != null && weather_data.length() > 5) {
            try {
                // Each getWeatherInfo call parses the whole response string again.
                image_code = getWeatherInfo(weather_data, "icon");
                weather = getWeatherInfo(weather_data, "main");
                // With no "main" value in the weather array the response is not parsed further,
                // and the listener gets it unchanged.
                if (weather == null) {
                    throw new JSONException("No weather in the response");
                }
                //Get data from json to show the data on the widget
                JSONObject weatherjson = new JSONObject();
               JSONObject json = new JSONObject(weather_data);
               location = getLocation(json);
               temp = getTemprature("temp", json);
               min_temp = getTemprature("temp_min", json);
               max_temp = getTemprature("temp_max", json);

               // For example, "25°" becomes "L: 25°".
               min_temp =  "L: " + min_temp;
               max_temp = "H: " + max_temp;
                weatherjson.put("image_code",image_code);
                weatherjson.put("weather",weather);
                weatherjson.put("location",location);
                weatherjson.put("current_temp",temp);
                weatherjson.put("min_temp",min_temp);
                weatherjson.put("max_temp",max_temp);
                if (image_code != null){
                    weatherjson.put("image_str","iconNotFound");
                }

                // weather_data is replaced only after every put succeeds, so an exception at any
                // earlier step leaves the raw response for the listener.
                data = weatherjson.toString();
                weather_data = data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //put the values from json and put it to the given listener
        if (this.wListener != null) {
            this.wListener.onPostExecuteConcluded(weather_data);
        }
    }

    /**
     * Uses a 5-second connect timeout and sets no read timeout. Each line is joined with "\r\n",
     * so the text ends with a trailing CRLF. Any Exception closes the stream and the connection
     * and returns null, while other Throwables are rethrown after the same cleanup.
     */
    public String getWeatherDataFromAPI(String weatherUrl) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(weatherUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            StringBuffer stringBuffer = new StringBuffer();
            inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line + "\r\n");
            }
            inputStream.close();
            httpURLConnection.disconnect();
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                httpURLConnection.disconnect();
                return null;
            } catch (Exception e3) {
                e3.printStackTrace();
                return null;
            }
        } catch (Throwable th) {
            try {
                inputStream.close();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                httpURLConnection.disconnect();
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Returns the str field of the last element of the "weather" array, because the loop
     * overwrites info on each pass. A missing or null "weather" gives null. A missing key throws a
     * JSONException, which is caught, and the value from earlier elements (or null) is returned.
     */
    public String getWeatherInfo(String weather_data, String str) {
        String info = null;
        if (weather_data == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(weather_data);
            if (jsonObject.isNull("weather")) {
                return null;
            }
            JSONArray weatherArray = (JSONArray) jsonObject.get("weather");
            for (int i = 0; i < weatherArray.length(); i++) {
                info = (String) ((JSONObject) weatherArray.get(i)).get(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public String getTemprature(String key, JSONObject json) {
       try{
           JSONObject main = (JSONObject) json.get("main");
           // Converts Kelvin to Celsius and rounds. For example, 300.15 becomes 27.0, which is
           // formatted as "27 ℃" for "temp" and "27°" for the min and max keys.
           double degree = main.getDouble(key)-273.15;
           degree = Math.round(degree);
           String suffix = "";
           if (key == "temp")
               suffix = " ℃";
           else
               suffix = "°";
           return String.format("%.0f", degree) + suffix;
       }catch (JSONException e){
           e.printStackTrace();
       }
// Reached when "main" or the key is missing.
return null;
    }

    //Get location for the current city
    public String getLocation(JSONObject json) {
        String location = null;
        try {
            JSONObject sys=(JSONObject)json.get("sys");
            location = json.getString("name")+", "+sys.getString("country");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return location;
    }

    //Callbacks for the start of the task and its result
    public interface WeatherTaskListener {
        void onPostExecuteConcluded(String str);

        void onPreExecuteConcluded();
    }
}
