/*
 * Builds HTTPS requests to a single server endpoint and wraps each response in a result object.
 * Each call method fills a HashMap with the stored username and password plus tool, subtool and
 * action fields. It then opens a connection through getConnection and writes the map as a
 * URL-encoded UTF-8 body through writeParams and ConnectionHelper. Finally it connects and hands
 * the connection to ApiResult, which checks the status and reads the body. setCredentials must run
 * before any call, because each request copies username and password when its map is filled, and
 * two calls return an RxJava Single that only sends its request when subscribed.
 */
package com.talrovan.Intelsys;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ApiClient {
    private static final String TAG = ApiClient.class.getName();
    private static final String BASE_URL = "/client_www/index.php";
    /**
     * Built once in the constructor from the configured domain plus BASE_URL. It stays null when
     * that combined string is not a valid URL, because the constructor only logs the failure.
     */
    private URL url;
    /**
     * Both timeouts are in milliseconds: reading may stall up to 20 seconds and opening the
     * connection up to 25 seconds before the connection throws.
     */
    private static final int DEFAULT_READ_TIMEOUT = 20000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 25000;
    private String username;
    private String password;
    /**
     * Read only by setCredentials, so it must be set before that call to affect the stored
     * username.
     */
    boolean isSkybrake = false;

    public ApiClient(Context context) {
        try {
            this.url = new URL(context.getString(R.string.config_server_domain) + BASE_URL);
        } catch (MalformedURLException e) {
            Log.e(TAG, "invalid base url", e);
        }
    }

    /**
     * Example: with isSkybrake true, setCredentials("u1", p) stores username "skybrake:u1"; with
     * it false the name is stored unchanged, and the password is never altered.
     */
    public void setCredentials(String username, String password) {
        String prefix = "";
        if (isSkybrake) {
            prefix = "skybrake:";
        }
        this.username = prefix + username;
        this.password = password;
    }

    /**
     * Each request gets a fresh connection with the shared timeouts. openConnection does not
     * contact the server yet, and the cast assumes the configured domain uses the https scheme.
     */
    private HttpsURLConnection getConnection() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);

        return connection;
    }

    public ApiResult callGetFuelGraphData(String regno, Date startDate, Date endDate) throws Exception {
        Log.i(TAG, "callGetFuelGraphData");

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("silent", "1");
        map.put("tool", "easyMap");
        map.put("subtool", "graphdata");
        map.put("graphid", "-180");
        map.put("format", "json");

        map.put("car", regno);
        // Epoch seconds: milliseconds are divided by 1000 with truncation, so 1,700,000,123,456 ms
        // becomes 1700000123.
        map.put("time_start", String.valueOf(startDate.getTime() / 1000));
        map.put("time_end", String.valueOf(endDate.getTime() / 1000));
        // Current time in seconds, so the query text differs from one request to the next.
        map.put("_", String.valueOf((new Date()).getTime() / 1000));

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // Output is enabled because writeParams sends the parameters as the request body rather
        // than in the URL.
        connection.setDoOutput(true);
        // Writing the body already opens the connection, so the connect() after it has no further
        // effect; ApiResult then reads the response by asking for the status code.
        writeParams(connection, map);

        connection.connect();

        // Throws BadAuthException on 403 and ApiException on any other non-200 status; otherwise
        // the trimmed body ends up in content.
        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    @Deprecated
    public ApiResult callGetFuelTableData(String regno, Date startDate, Date endDate) throws Exception {
        // Delegates with cleanData false, which selects action getCarDayData instead of
        // getCarDayData_cleanData.
        return callGetFuelTableData(regno, startDate, endDate, false);
    }

    public ApiResult callGetFuelTableData(String regno, Date startDate, Date endDate, boolean cleanData) throws Exception {
        Log.i(TAG, "callGetFuelTableData");

        HashMap<String, String> map = new HashMap<>();

        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("silent", "1");
        map.put("tool", "easyLogistics");
        map.put("subtool", "fuel_report");
        map.put("action", cleanData? "getCarDayData_cleanData" : "getCarDayData");
        map.put("viewtype", "fuel_report_ordinary");

        map.put("reg_no", regno);
        // The range is widened to whole days in the default time zone. Start drops to midnight of
        // its day and end moves to the midnight after its day, so 14:37 to 09:10 on one day
        // becomes that day's 00:00 to the next day's 00:00.
        map.put("time_start", String.valueOf(getStartOfDay(startDate).getTime() / 1000));
        map.put("time_end", String.valueOf(getEndOfDay(endDate).getTime() / 1000));

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        writeParams(connection, map);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    /**
     * Gets fuel data config from the API (same parameter as fuel table data but no action param).
     */
    public ApiResult callGetFuelTableConfig() throws Exception {
        // Unlike the fuel table data call, this map also has no silent field, so only user, pass,
        // authorising, tool, subtool and the originator added by writeParams are sent.
        Log.i(TAG, "callGetFuelTableConfig");

        HashMap<String, String> map = new HashMap<>();

        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("tool", "easyLogistics");
        map.put("subtool", "fuel_report");

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        writeParams(connection, map);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }


    /**
     * Returns null instead of throwing when building, sending or reading fails. That includes the
     * unchecked ApiException and BadAuthException raised by ApiResult, so callers must check for
     * null.
     */
    public ApiResult callGetHistory(String carName, Date startDate, Date endDate) {
        Log.i(TAG, "callGetHistory");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy,M,d,H,m");

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("tool", "easyMap");
        map.put("silent", "1");
        map.put("action", "gethistory");

        // the parameters
        map.put("carname", carName);
        // The pattern gives comma-separated, unpadded fields in the default time zone, so a time
        // of 9:05 ends with 9,5 and the literal ",0" appended here makes it end with 9,5,0.
        map.put("startdate", sdf.format(startDate) + ",0");
        map.put("enddate", sdf.format(endDate) + ",0");
        map.put("multicolour", "1");
        map.put("include_stoppoints", "1");

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, map);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting history", e);
        }

        return null;
    }

    /**
     * Same request shape and null-on-failure behavior as callGetHistory, with action getStopPoints
     * and without the multicolour and include_stoppoints fields.
     */
    public ApiResult callGetStopPoints(String carName, Date startDate, Date endDate) {
        Log.i(TAG, "callGetStopPoints");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy,M,d,H,m");

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("tool", "easyMap");
        map.put("silent", "1");
        map.put("action", "getStopPoints");

        // the parameters
        map.put("carname", carName);
        // format receives a Long here; SimpleDateFormat treats a Number as epoch milliseconds, so
        // the text matches formatting the Date itself.
        map.put("startdate", sdf.format(startDate.getTime()) + ",0");
        map.put("enddate", sdf.format(endDate.getTime()) + ",0");

        try {
            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, map);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting stop points", e);
        }

        return null;
    }

    public ApiResult callGetPositions() throws Exception {
        Log.i(TAG, "API CALL: getPositions");

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("tool", "easyMap");
        map.put("subtool", "google");
        map.put("silent", "1");
        map.put("action", "getposition");
        map.put("allcars", "true");
        map.put("format", "extended");

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        writeParams(connection, map);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }


    public ApiResult callGetFences() throws Exception {
        Log.i(TAG, "API CALL: getFences");

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("tool", "easyMap");
        map.put("silent", "1");
        map.put("action", "loadFenceList");
        // Current time in milliseconds, whereas callGetFuelGraphData sends seconds under the same
        // key.
        map.put("_", String.valueOf((new Date()).getTime()));

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        writeParams(connection, map);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    public ApiResult callGetFence(int id) throws Exception {
        Log.i(TAG, "API CALL: getFence (id=" + id);

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("silent", "1");
        map.put("tool", "easyMap");
        map.put("subtool", "google");
        map.put("action", "loadFence");
        map.put("id", String.valueOf(id));
        map.put("_", String.valueOf((new Date()).getTime()));

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        writeParams(connection, map);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    public ApiResult callGetAllPlaces() throws Exception {
        Log.i(TAG, "API CALL: getObjects");

        HashMap<String, String> map = new HashMap<>();
        map.put("user", this.username);
        map.put("pass", this.password);
        map.put("authorising", "1");
        map.put("silent", "1");
        map.put("tool", "easyMap");
        map.put("action", "getObjects");
        map.put("limit", "3000");

        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        writeParams(connection, map);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    /**
     * The returned Single does nothing until subscribed. Each subscription builds the map and
     * performs its own blocking request on whichever thread subscribes, unless a scheduler is
     * applied, and any exception, including ApiException, arrives as onError. The log line below
     * runs at call time, not at subscription.
     */
    public Single<ApiResult> callGetKmAdmin(int carId, Date startDate, Date endDate) {
        Log.i(TAG, "API CALL: getKmAdmin");

        return Single.fromCallable(() -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("user", this.username);
            map.put("pass", this.password);
            map.put("authorising", "1");
            map.put("silent", "1");

            map.put("tool", "easyLogistics");
            map.put("subtool", "route_task_jobs");
            map.put("viewtype", "ordinary2");
            map.put("json", "1");

            // Zero-padded day.month.year in the default time zone, so day 5 of month 3 starts with
            // 05.03. followed by the four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            map.put("date_formatted", sdf.format(startDate));
            map.put("date2_formatted", sdf.format(endDate));
            map.put("selected_car_list", String.valueOf(carId));
            // The same car id goes out as a plain value and under an array-style key; encoding
            // turns these brackets into %5B%5D.
            map.put("inputform_carpanel_1-car[]", String.valueOf(carId));

            map.put("time", "0");
            map.put("time2", "-1");
            map.put("weekdays_force_default", "0");
            map.put("trim_daily_begin", "0");
            map.put("trim_daily_end", "24");
            map.put("drop_incomplete_periods", "0");
            map.put("drop_incomplete_periods_force_default", "1");
            map.put("min_stoptime_web_selected", "3");
            map.put("prefer_period", "1");
            map.put("use_new_carpanel[]", "inputform_carpanel_1");
            map.put("variant_inputform_carpanel_1[]", "inGroups");

            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            writeParams(connection, map);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        });
    }

    /**
     * Boxed values are turned into text with String.valueOf, so a null car_id or km is sent as
     * "null". A null start or end throws inside the callable and reaches the subscriber as
     * onError.
     */
    public Single<ApiResult> callSetPrivateKm(Integer car_id, String route_name, Date start, Date end, Double km) {
        Log.i(TAG, "API CALL: callSetPrivateKm");

        return Single.fromCallable(() -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("user", this.username);
            map.put("pass", this.password);
            map.put("authorising", "1");

            map.put("tool", "easyLogistics");
            map.put("subtool", "route_task_jobs");
            map.put("action", "task_job_save");
            map.put("have_task_targets_a_cmb", "1");
            map.put("vcar_ids[]", String.valueOf(car_id));
            map.put("time_begin", String.valueOf(start.getTime() / 1000));
            map.put("time_end", String.valueOf(end.getTime() / 1000));
            // The key embeds route_name, so route "A" with km 12.5 gives
            // route_custom_distance[A]=12.5 before encoding.
            map.put("route_custom_distance[" + route_name + "]", String.valueOf(km));

            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            writeParams(connection, map);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        });
    }

    /**
     * Keeps the calendar date in the default time zone and zeroes the time fields, so 14:37:12.500
     * becomes 00:00:00.000 of the same day.
     */
    private Date getStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    private Date getEndOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Adding a day before zeroing the time yields the next midnight, and Calendar carries over
        // month and year ends. A date already at midnight still moves a full day forward.
        cal.add(Calendar.DATE,1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Mutates the caller's map by adding originator. It encodes the map once for the body and once
     * more, from a copy with pass replaced, for the log.
     */
    private void writeParams(HttpsURLConnection connection, HashMap<String, String> map) throws IOException {
        OutputStream os = new BufferedOutputStream(connection.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        // Added here rather than in each call method, so every request carries the application id.
        map.put("originator", BuildConfig.APPLICATION_ID);
        String query = getQuery(map);
        // log the query with the password masked
        HashMap<String, String> loggedMap = new HashMap<>(map);
        loggedMap.put("pass", "***");
        Log.i(TAG, "query:" + getQuery(loggedMap));

        writer.write(query);

        // The writer and stream are flushed and closed before connect and the response read, so
        // the whole body has been handed over first.
        writer.flush();
        writer.close();
        os.close();
    }

    /**
     * Parameter order follows HashMap iteration, which is unspecified, so the order of pairs in
     * the body can vary between requests.
     */
    private String getQuery(HashMap<String, String> map) throws UnsupportedEncodingException {
        return ConnectionHelper.getQuery(map);
    }


    /**
     * Holds the HTTP status and, when requested, the trimmed body of one response; constructing it
     * is what reads the response from the connection.
     */
    public static class ApiResult {
        public int code;
        public String content;

        /**
         * The only flag value; any other value, such as the 0 that ApiStreamResult passes, leaves
         * the body unread.
         */
        private static final int FLAG_READ_STREAM = 1;

        public ApiResult(HttpsURLConnection connection, int flags) throws IOException, ApiException {
            readCode(connection);
            // A 403 is tested before the general non-200 case, so it surfaces as BadAuthException
            // rather than as a plain ApiException.
            if (!isAuthOk()) {
                throw new BadAuthException(this.code, "bad auth");
            } else if (code != 200) {
                throw new ApiException(code, "non 200 response (" + code + ")");
            }

            if (flags == FLAG_READ_STREAM) {
                readContent(connection);
            }

            Log.d(TAG, "API result: code=" + code + ", content=" + content);
        }

        @Deprecated
        public ApiResult(HttpsURLConnection connection) throws IOException {
            readCode(connection);
            // Only a 200 has a body to read; getInputStream throws for an error status.
            if (code == 200) {
                readContent(connection);
            }

            Log.d(TAG, "API result: code=" + code + ", content=" + content);
        }

        private void readCode(HttpsURLConnection connection) throws IOException {
            this.code = connection.getResponseCode();
        }

        private void readContent(HttpsURLConnection connection) throws IOException {
            this.content = ConnectionHelper.streamToString(connection.getInputStream()).trim();
        }

        /**
         * Only 403 counts as an authentication failure; 401 or any other status passes this check.
         */
        boolean isAuthOk() {
            return code != 403;
        }

        /**
         * Returns "" when no body was read, as for ApiStreamResult or a non-200 result from the
         * deprecated constructor.
         */
        public String getContent() {
            if (this.content != null) {
                return this.content;
            } else {
                return "";
            }
        }
    }

    /**
     * Runs the same status checks as ApiResult but skips reading the body, then exposes the
     * response stream for the caller to read; nothing here closes that stream.
     */
    public static class ApiStreamResult extends ApiResult {
        InputStream inputStream;

        ApiStreamResult(HttpsURLConnection connection) throws IOException, ApiException {
            super(connection, 0);
            this.inputStream = connection.getInputStream();
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }

    public static class ApiLoginResult extends ApiResult {
        public static final int LOGIN_OK = 1;
        public static final int LOGIN_ERROR_WRONG_CREDENTIALS = 2;
        public static final int LOGIN_ERROR_CONNECTIVITY = 3;


        ApiLoginResult(HttpsURLConnection connection) throws IOException {
            super(connection);
        }

        /**
         * A non-200 status gives LOGIN_ERROR_CONNECTIVITY, and a 200 whose trimmed body is empty
         * or exactly "global" gives LOGIN_OK. Any other body, such as an error text, gives
         * LOGIN_ERROR_WRONG_CREDENTIALS.
         */
        public int isLoginSuccessful() {
            if (this.code != 200) {
                return LOGIN_ERROR_CONNECTIVITY;
            } else {
                return ( this.content != null && (this.content.equals("") || this.content.equals("global"))) ?
                        LOGIN_OK : LOGIN_ERROR_WRONG_CREDENTIALS;
            }
        }
    }


    /**
     * Unchecked, so call methods and Single callables can throw it without declaring it; code
     * carries the HTTP status that caused it.
     */
    public static class ApiException extends RuntimeException {
        public int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Thrown in the shown code only by ApiResult's flagged constructor, for status 403.
     */
    public static class BadAuthException extends ApiException {
        public BadAuthException(int code, String message) {
            super(code, message);
            this.code = code;
        }
    }


    private static class ConnectionHelper {
        private static final String TAG = ConnectionHelper.class.getName();

        /**
         * Joins pairs as key=value separated by &, URL-encoding both sides in UTF-8. URLEncoder
         * turns a space into + and brackets into %5B and %5D, so ("a b", "x[1]") becomes
         * a+b=x%5B1%5D. A null value still emits the key and the equals sign, and an empty list
         * gives an empty string.
         */
        static String getQuery(List<Pair<String, String>> params) {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Pair<String, String> param : params) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                try {
                    result.append(URLEncoder.encode(param.first, "UTF-8"));
                    result.append("=");
                    if (param.second != null) {
                        result.append(URLEncoder.encode(param.second, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "error creating query string", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            return result.toString();
        }

        /**
         * Copies entries in the map's own iteration order, which for a HashMap is unspecified.
         */
        static String getQuery(Map<String, String> params) {
            List<Pair<String, String>> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new Pair<>(entry.getKey(), entry.getValue()));
            }

            return ConnectionHelper.getQuery(pairs);
        }

        /**
         * readLine strips line terminators and nothing adds them back, so a body "a\nb\n" comes
         * back as "ab". The reader decodes with the platform default charset.
         */
        static String streamToString(InputStream inputStream) throws IOException {
            StringBuilder sb = new StringBuilder();
            String line;

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // Closing the reader closes the body's stream, which frees the connection.
            br.close();

            return sb.toString();
        }
    }
}
