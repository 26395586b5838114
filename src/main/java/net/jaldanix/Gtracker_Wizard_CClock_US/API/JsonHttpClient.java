/*
 * Sends JSON (and one plain-text) HTTP requests through the legacy Apache HttpClient, each
 * blocking the calling thread until the reply arrives. The constructor sets up five base URLs and
 * one client. Each public request method picks a base URL, appends the caller's path, and either
 * hands the request to postProcess or getProcess or, for getTextPlain and delete, runs it inline.
 * Every request records its outcome in the status field, which callers read through getStatus
 * after the call returns. Once setAccesstoken gets a non-empty value, it goes out as a bearer
 * X-Authorization header on every later request.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import android.os.Build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.jaldanix.Gtracker_Wizard_CClock_US.Common;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class JsonHttpClient {

    /**
     * Static, so all instances share these base URLs, and each constructor call with a non-null
     * url overwrites them for every instance.
     */
    private static String apiURL = "";
    private static String apiURL2 = "";
    private static String apiURL3 = "";
    private static String apiAirURL = "";
    private static String apiAirURL2 = "";

    /**
     * Stays null when the constructor gets a null url, so requests need an instance built with a
     * non-null one.
     */
    private HttpClient httpClient = null;
    private HttpPost postMethod = null;
    private HttpGet getMethod = null;
    private HttpDelete delMethod = null;

    /**
     * Milliseconds from System.currentTimeMillis taken just before and after each execute call, so
     * their gap is the round trip. endTime keeps its old value when execute throws.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Each request sets this to 1 for a non-200 reply and 3 for an IOException. Each request
     * resets it to 0 first.
     */
    private int status = 0;
    /**
     * Kept for callers through getToken and setToken. Requests never send it; only Accesstoken
     * reaches the X-Authorization header.
     */
    private String token = "";
    private String Accesstoken = "";

    public JsonHttpClient(String url) {
        if (url!=null){
            BasicHttpParams httpParams = new BasicHttpParams();
            // A connect attempt gives up after 10 s. Once connected, a read waits up to 60 s for
            // data. Either timeout surfaces as an IOException, which the request methods turn into
            // status 3.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);

            apiURL = url;
            apiURL2 = Common.iotServer1;
            apiURL3 = Common.iotServer2;
            apiAirURL = Common.AirServer_TW;
            apiAirURL2 = Common.AirServer_HK;

            httpClient = new DefaultHttpClient(httpParams);
        }
    }

    //----------------------------------------------------------------------------
    public String post(String param, String jsonData) {
        postMethod = new HttpPost(apiURL+param);
        return postProcess(postMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    public String post2(String param, String jsonData) {
        postMethod = new HttpPost(apiURL2+param);
        return postProcess(postMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    public String post3(String param, String jsonData) {
        postMethod = new HttpPost(apiURL3+param);
        return postProcess(postMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    public String post_Air(String param, String jsonData) {
        // post_Air goes to the second air server (apiAirURL2), while get_Airs reads from the first
        // (apiAirURL).
        postMethod = new HttpPost(apiAirURL2+param);
        return postProcess(postMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    private synchronized String postProcess(HttpPost postMethod, String jsonData) {
        HttpResponse response;
        String string = null;
        // Uses the non-short-circuit &, but both sides are plain null checks, so the result equals
        // &&.
        boolean connected = (postMethod!=null)&(jsonData!=null);

        // A null, empty or whitespace-only body skips the request: the method returns null and
        // leaves status as the previous call set it.
        if (connected && !"".equals(jsonData.trim())) {
            try {
                status = 0;
                // Drops pooled connections whose keep-alive has run out, so execute does not reuse
                // a stale one.
                httpClient.getConnectionManager().closeExpiredConnections();
                if (!Accesstoken.isEmpty()) {
                    postMethod.addHeader("X-Authorization", "Bearer " + Accesstoken);
                }
                postMethod.addHeader("Content-type", "application/json; charset=utf-8");
                postMethod.setHeader("Accept", "application/json");
                // The body is encoded as UTF-8 to match the Content-type header.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Both branches pass the charset name UTF-8, since
                    // StandardCharsets.UTF_8.toString() yields that same name.
                    postMethod.setEntity(new StringEntity(jsonData, StandardCharsets.UTF_8.toString()));
                } else {
                    postMethod.setEntity(new StringEntity(jsonData, "UTF-8"));
                }
                startTime = System.currentTimeMillis();
                response = httpClient.execute(postMethod);
                endTime = System.currentTimeMillis();
                // A non-200 reply still falls through and returns its body, so a caller needs
                // getStatus to tell an error body from data. For example, a 401 gives status 1
                // plus the server's error text.
                if (response.getStatusLine().getStatusCode() != 200) {
                    //失敗 or 未認証 each status code for error analysis
                    status = 1;
                }
                HttpEntity entity = response.getEntity();
                // A reply without an entity yields an empty string, so null from this method means
                // the request was skipped or hit an IOException.
                string = entity == null ? "" : EntityUtils.toString(entity);
            } catch (IOException e) {
                // transport error
                status = 3;
            }
        }
        return string;
    }
    //----------------------------------------------------------------------------
    public String get(String param) {
        getMethod = new HttpGet(apiURL+param);
        return getProcess(getMethod);
    }
    //----------------------------------------------------------------------------
    public String get_Airs(String param) {
        getMethod = new HttpGet(apiAirURL+param);
        return getProcess(getMethod);
    }
    //----------------------------------------------------------------------------
    private synchronized String getProcess(HttpGet getMethod)  {
        HttpResponse response;
        String string = null;

        boolean connected = (getMethod!=null);
        if (connected) {
            try {
                this.status = 0;
                httpClient.getConnectionManager().closeExpiredConnections();
                if (!Accesstoken.isEmpty()) {
                    getMethod.addHeader("X-Authorization", "Bearer " + Accesstoken);
                }
                getMethod.addHeader("Content-type", "application/json; charset=utf-8");
                getMethod.setHeader("Accept", "application/json");
                startTime = System.currentTimeMillis();
                response = httpClient.execute(getMethod);
                endTime = System.currentTimeMillis();
                if (response.getStatusLine().getStatusCode() != 200) {
                    //失敗 or 未認証 each status code for error analysis
                    this.status = 1;
                }
                HttpEntity entity = response.getEntity();
                string = entity == null ? "" : EntityUtils.toString(entity);
            } catch (IOException e) {
                // transport error
                this.status = 3;
            }
        }
        return string;
    }
    //----------------------------------------------------------------------------
    public String getTextPlain(String param){
        String string = null;
        HttpResponse response;

        getMethod = new HttpGet(apiURL+param);
        try {
            this.status = 0;
            if (!Accesstoken.isEmpty()) {
                getMethod.addHeader("X-Authorization", "Bearer " + Accesstoken);
            }
            getMethod.addHeader("Content-type", "text/plain; charset=utf-8");
            getMethod.setHeader("Accept", "text/plain");
            startTime = System.currentTimeMillis();
            response = httpClient.execute(getMethod);
            endTime = System.currentTimeMillis();
            if (response.getStatusLine().getStatusCode() != 200) {
                //失敗 or 未認証 each status code for error analysis
                this.status = 1;
            }
            HttpEntity entity = response.getEntity();
            string = entity == null ? "" : EntityUtils.toString(entity);
        } catch (IOException e) {
            // transport error
            this.status = 3;
        }
        return string;
    }
    //----------------------------------------------------------------------------
    public String delete(String param){
        String string = null;
        HttpResponse response;

        delMethod = new HttpDelete(apiURL+param);
        try {
            this.status = 0;
            if (!Accesstoken.isEmpty()) {
                delMethod.addHeader("X-Authorization", "Bearer " + Accesstoken);
            }
            delMethod.addHeader("Content-type", "application/json; charset=utf-8");
            delMethod.setHeader("Accept", "application/json");
            startTime = System.currentTimeMillis();
            response = httpClient.execute(delMethod);
            endTime = System.currentTimeMillis();
            if (response.getStatusLine().getStatusCode() != 200) {
                //失敗 or 未認証 each status code for error analysis
                this.status = 1;
            }
            HttpEntity entity = response.getEntity();
            string = entity == null ? "" : EntityUtils.toString(entity);
        } catch (IOException e) {
            // transport error
            this.status = 3;
        }
        return string;
    }
    //----------------------------------------------------------------------------
    public static void main(String args[]) {
        JsonHttpClient client = new JsonHttpClient(apiURL);
        JSONObject jsonObj = new JSONObject();
        // test1 login
        String response = null;
        try {
            jsonObj.put("username",Common.g_szUser);
            jsonObj.put("password",Common.g_szPwd);
            response = client.post("/api/auth/login", jsonObj.toString());
            // Throws JSONException when the reply text is not a JSON object, and the catch below
            // prints it.
            JSONObject jobj = new JSONObject(response);
            String token = jobj.getString("token");
            client.setToken(token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------
    public int getStatus(){
        return this.status;
    }
    public void setStatus(int status){
        this.status = status;
    }
    public String getToken() {
        return token;
    }
    public String getAccesstoken() {
        return Accesstoken;
    }
    public void setToken(String token) {
        this.token = token;
    }
    /**
     * Setting an empty string stops the X-Authorization header on later requests.
     */
    public void setAccesstoken(String accesstoken) {
        Accesstoken = accesstoken;
    }
}
