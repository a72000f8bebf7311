/*
 * Builds the query string for a weather request and turns the JSON reply into an AMap weather
 * object. queryType 0 asks for extensions=all and parses the "forecasts" array into a
 * LocalWeatherForecast; any other value asks for extensions=base and parses "lives" into a
 * LocalWeatherLive. Each parse replaces result, whose starting value is a live object for type 1
 * and a forecast object otherwise. JSON errors become thrown exceptions carrying a protocol-parse
 * message.
 */
package app.map;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.WeatherSearchQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherSearchTask extends BaseSearchTask {
    public final int queryType;
    /**
     * Set to null by a parse whose reply lacks the expected top-level key.
     */
    public Object result;

    public WeatherSearchTask(Context context, WeatherSearchQuery weatherSearchQuery, int queryType) {
        super(context, weatherSearchQuery);
        this.result = new LocalWeatherLive();
        this.queryType = queryType;
        // Type 1 keeps the live placeholder; every other type, including 0, replaces it with a
        // forecast.
        if (queryType == 1) {
            return;
        }
        this.result = new LocalWeatherForecast();
    }

    @Override // app.map.BaseSearchTask
    public final Object parseResult(String str) throws AMapException {
        switch (this.queryType) {
            case 0:
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    // Stays null when the reply has no "forecasts" key, and that null is stored
                    // and returned.
                    LocalWeatherForecast localWeatherForecast = null;
                    if (jSONObject.has("forecasts")) {
                        localWeatherForecast = new LocalWeatherForecast();
                        // getJSONArray throws JSONException when "forecasts" is not an array,
                        // which ends in the AMapException below; an empty array instead yields an
                        // empty forecast object.
                        JSONArray jSONArray = jSONObject.getJSONArray("forecasts");
                        if (jSONArray != null && jSONArray.length() > 0) {
                            // Only the first city is read even when the array holds more; the
                            // length check above guarantees index 0 exists.
                            for (int i = 0; i < 1; i++) {
                                JSONObject optJSONObject = jSONArray.optJSONObject(i);
                                if (optJSONObject != null) {
                                    localWeatherForecast.setCity(ServiceUtils.getString(optJSONObject, "city"));
                                    localWeatherForecast.setAdCode(ServiceUtils.getString(optJSONObject, "adcode"));
                                    localWeatherForecast.setProvince(ServiceUtils.getString(optJSONObject, "province"));
                                    localWeatherForecast.setReportTime(ServiceUtils.getString(optJSONObject, "reporttime"));
                                    // The day list is set only when "casts" exists; a "casts" that
                                    // is empty or not an array gives an empty list, while a
                                    // missing one leaves the forecast's list unset.
                                    if (optJSONObject.has("casts")) {
                                        ArrayList<LocalDayWeatherForecast> arrayList = new ArrayList<>();
                                        JSONArray optJSONArray = optJSONObject.optJSONArray("casts");
                                        if (optJSONArray != null && optJSONArray.length() > 0) {
                                            for (int i2 = 0; i2 < optJSONArray.length(); i2++) {
                                                // A day object is made for every index but added
                                                // only when the entry is a JSON object, so null or
                                                // non-object entries are skipped and the list can be
                                                // shorter than the array.
                                                LocalDayWeatherForecast localDayWeatherForecast = new LocalDayWeatherForecast();
                                                JSONObject optJSONObject2 = optJSONArray.optJSONObject(i2);
                                                if (optJSONObject2 != null) {
                                                    localDayWeatherForecast.setDate(ServiceUtils.getString(optJSONObject2, "date"));
                                                    localDayWeatherForecast.setWeek(ServiceUtils.getString(optJSONObject2, "week"));
                                                    localDayWeatherForecast.setDayWeather(ServiceUtils.getString(optJSONObject2, "dayweather"));
                                                    localDayWeatherForecast.setNightWeather(ServiceUtils.getString(optJSONObject2, "nightweather"));
                                                    localDayWeatherForecast.setDayTemp(ServiceUtils.getString(optJSONObject2, "daytemp"));
                                                    localDayWeatherForecast.setNightTemp(ServiceUtils.getString(optJSONObject2, "nighttemp"));
                                                    localDayWeatherForecast.setDayWindDirection(ServiceUtils.getString(optJSONObject2, "daywind"));
                                                    localDayWeatherForecast.setNightWindDirection(ServiceUtils.getString(optJSONObject2, "nightwind"));
                                                    localDayWeatherForecast.setDayWindPower(ServiceUtils.getString(optJSONObject2, "daypower"));
                                                    localDayWeatherForecast.setNightWindPower(ServiceUtils.getString(optJSONObject2, "nightpower"));
                                                    arrayList.add(localDayWeatherForecast);
                                                }
                                            }
                                        }
                                        localWeatherForecast.setWeatherForecast(arrayList);
                                    }
                                }
                            }
                        }
                    }
                    this.result = localWeatherForecast;
                    return localWeatherForecast;
                } catch (JSONException e) {
                    MapUtils.logException(e, "JSONHelper", "WeatherForecastResult");
                    // The cause is logged first, then a new AMapException with the protocol-parse
                    // message is thrown without the original JSONException attached.
                    throw new AMapException("协议解析错误 - ProtocolException");
                }
            default:
                return parseLiveWeather(str);
        }
    }

    @Override // app.map.BaseSearchTask
    public final String buildQuery() {
        switch (this.queryType) {
            case 0:
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("output=json");
                String city = ((WeatherSearchQuery) query).getCity();
                // A city that ServiceUtils.isEmpty rejects adds no city parameter; any other is
                // passed through TextEncoder.encode before being appended.
                if (!ServiceUtils.isEmpty(city)) {
                    stringBuffer.append("&city=").append(TextEncoder.encode(city));
                }
                stringBuffer.append("&extensions=all");
                // The key is fetched from KeyManager on every build, using the context held by the
                // base task.
                stringBuffer.append("&key=" + KeyManager.getKey(context));
                return stringBuffer.toString();
            default:
                StringBuffer stringBuffer2 = new StringBuffer();
                stringBuffer2.append("output=json");
                String city2 = ((WeatherSearchQuery) query).getCity();
                if (!ServiceUtils.isEmpty(city2)) {
                    stringBuffer2.append("&city=").append(TextEncoder.encode(city2));
                }
                stringBuffer2.append("&extensions=base");
                stringBuffer2.append("&key=" + KeyManager.getKey(context));
                return stringBuffer2.toString();
        }
    }

    /**
     * Live counterpart of the forecast parser, with the same null result for a missing top-level
     * key and the same first-element-only read of the "lives" array.
     */
    public LocalWeatherLive parseLiveWeather(String str) throws AMapException {
        try {
            JSONObject jSONObject = new JSONObject(str);
            LocalWeatherLive localWeatherLive = null;
            if (jSONObject.has("lives")) {
                localWeatherLive = new LocalWeatherLive();
                // optJSONArray returns null for a missing or non-array value, so such a reply
                // yields an empty LocalWeatherLive rather than an exception.
                JSONArray optJSONArray = jSONObject.optJSONArray("lives");
                if (optJSONArray != null && optJSONArray.length() > 0) {
                    for (int i = 0; i < 1; i++) {
                        JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                        if (optJSONObject != null) {
                            localWeatherLive.setAdCode(ServiceUtils.getString(optJSONObject, "adcode"));
                            localWeatherLive.setProvince(ServiceUtils.getString(optJSONObject, "province"));
                            localWeatherLive.setCity(ServiceUtils.getString(optJSONObject, "city"));
                            localWeatherLive.setWeather(ServiceUtils.getString(optJSONObject, "weather"));
                            localWeatherLive.setTemperature(ServiceUtils.getString(optJSONObject, "temperature"));
                            localWeatherLive.setWindDirection(ServiceUtils.getString(optJSONObject, "winddirection"));
                            localWeatherLive.setWindPower(ServiceUtils.getString(optJSONObject, "windpower"));
                            localWeatherLive.setHumidity(ServiceUtils.getString(optJSONObject, "humidity"));
                            localWeatherLive.setReportTime(ServiceUtils.getString(optJSONObject, "reporttime"));
                        }
                    }
                }
            }
            this.result = localWeatherLive;
            return localWeatherLive;
        } catch (JSONException e) {
            // Unlike the forecast path, the JSONException is handed to ExceptionFactory.create
            // together with the log tags and message, and whatever it returns is thrown.
            throw support.ExceptionFactory.create(e, "JSONHelper", "WeatherForecastResult", "协议解析错误 - ProtocolException");
        }
    }
}
