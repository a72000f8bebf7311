/*
 * Checks how the weather task builds its request and parses replies in its two modes, live and
 * forecast. It runs under Robolectric so a real Context is available.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.WeatherSearchQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherSearchTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WeatherSearchQuery query = new WeatherSearchQuery("北京", WeatherSearchQuery.WEATHER_TYPE_LIVE);

    @Test
    public void liveQueryAndResponse() throws AMapException {
        // Mode 1 parses replies as live weather.
        WeatherSearchTask task = new WeatherSearchTask(context, query, 1);
        // The city name is percent-encoded as UTF-8, and the key parameter is left empty here.
        assertEquals("output=json&city=%E5%8C%97%E4%BA%AC&extensions=base&key=", task.buildQuery());
        // Exercises the cleanup: a padded temperature and an empty JSON array in place of
        // humidity.
        LocalWeatherLive live = (LocalWeatherLive) task.parseResult("{\"lives\":[{\"city\":\"北京\",\"temperature\":\" 20 \",\"humidity\":\"[]\"}]}");
        assertEquals("北京", live.getCity());
        assertEquals("20", live.getTemperature());
        // An empty array value reads as an empty string.
        assertEquals("", live.getHumidity());
    }

    @Test
    public void forecastResponseKeepsObjectCastsOnly() throws AMapException {
        WeatherSearchTask task = new WeatherSearchTask(context, query, 0);
        LocalWeatherForecast forecast = (LocalWeatherForecast) task.parseResult(
                "{\"forecasts\":[{\"city\":\"X\",\"casts\":[{\"date\":\"2024-01-01\",\"daytemp\":\"5\"},1]}]}");
        assertEquals("X", forecast.getCity());
        assertEquals(1, forecast.getWeatherForecast().size());
        assertEquals("5", forecast.getWeatherForecast().get(0).getDayTemp());
        // A reply without a forecasts array gives null rather than an exception.
        assertNull(task.parseResult("{}"));
        try {
            task.parseResult("not json");
            fail();
        } catch (AMapException e) {
            // Text that is not JSON is reported as the SDK's protocol parse error.
            assertEquals("协议解析错误 - ProtocolException", e.getErrorMessage());
        }
    }
}
