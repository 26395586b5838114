/*
 * Sends the same kinds of HTTP requests through OkHttp, making each asynchronous call look
 * synchronous to its caller. Each public method picks a static base URL, appends the caller's
 * path, and enqueues the call. It then sleeps in 100 ms steps until a callback fills the local
 * body holder, reports a failure, or about 10 seconds pass. Only after that wait does the outcome
 * land in the status field, read through getStatus. Unlike JsonHttpClient, status 1 here means a
 * reply was read whatever its HTTP code, and 0 means no callback came in time or nothing was sent.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import net.jaldanix.Gtracker_Wizard_CClock_US.Common;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonOkHttpClient {

    /**
     * Static and shared by all instances; each constructor call with a non-null url overwrites
     * them.
     */
    private static String apiURL = "";
    private static String apiURL2 = "";
    private static String apiURL3 = "";
    private static String apiAirURL = "";
    private static String apiAirURL2 = "";

    /**
     * If the constructor got a null url this stays null. newCall then throws NullPointerException
     * inside the request's try, and the catch turns that into status 3.
     */
    private OkHttpClient OKhttpClient = null;
    private String szpostMethod = null;
    private String szgetMethod = null;
    private String szdelMethod = null;

    private long startTime = 0;
    private long endTime = 0;
    // 1 = response received, 3 = transport error; set by the calling thread when its call ends
    private int status = 0;
    /**
     * Kept for callers only; requests send Accesstoken, never this.
     */
    private String token = "";
    private String Accesstoken = "";

    public JsonOkHttpClient(String url) {
        if (url!=null){
            apiURL = url;
            apiURL2 = Common.iotServer1;
            apiURL3 = Common.iotServer2;
            apiAirURL = Common.AirServer_TW;
            apiAirURL2 = Common.AirServer_HK;

            // BASIC logging writes each request line and each response code, size and time to the
            // log.
            OKhttpClient = new OkHttpClient().newBuilder()
                    .addInterceptor(new HttpLoggingInterceptor()
                            .setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .build();
        }
    }
    //----------------------------------------------------------------------------
    public String post(String param, String jsonData) {
        szpostMethod = apiURL+param;
        return postProcess(szpostMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    public String post2(String param, String jsonData) {
        szpostMethod = apiURL2+param;
        return postProcess(szpostMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    public String post3(String param, String jsonData) {
        szpostMethod = apiURL3+param;
        return postProcess(szpostMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    public String post_Air(String param, String jsonData) {
        szpostMethod = apiAirURL2+param;
        return postProcess(szpostMethod, jsonData);
    }
    //----------------------------------------------------------------------------
    private synchronized String postProcess(String szpostMethod, String jsonData) {
        // A one-element array because the anonymous callback can capture only effectively final
        // locals; onResponse stores the reply text in slot 0.
        final String[] body = new String[]{null};
        // This call's own status, so a late callback of an earlier call that timed out can't
        // end or change this one.
        final AtomicInteger callStatus = new AtomicInteger(0);
        // Counts 100 ms sleeps. The loop stops once this passes 100, that is after 101 sleeps,
        // about 10.1 s.
        int repeat = 0;
        boolean connected = (szpostMethod!=null)&(jsonData!=null);
        // Reset up front so the previous call's outcome is not seen while this one runs.
        this.status = 0;
        // A null, empty or blank body sends nothing. callStatus stays 0 and body stays null, so
        // the wait below runs its full ~10 s and returns null with status 0.
        if (connected && !"".equals(jsonData.trim())) {
            try {
                // The body carries no media type of its own; the content type reaches the server
                // only through the Content-type header added below.
                RequestBody requestBody = RequestBody.create(jsonData.getBytes(StandardCharsets.UTF_8));
                Request request;
                if (!Accesstoken.isEmpty()) {
                    request = new Request.Builder()
                            .url(szpostMethod)
                            .post(requestBody)
                            .addHeader("X-Authorization", "Bearer " + Accesstoken)
                            .addHeader("Content-type", "application/json; charset=utf-8")
                            .addHeader("Accept", "application/json")
                            .build();
                } else {
                    request = new Request.Builder()
                            .url(szpostMethod)
                            .post(requestBody)
                            .addHeader("Content-type", "application/json; charset=utf-8")
                            .addHeader("Accept", "application/json")
                            .build();
                }

                Call call = OKhttpClient.newCall(request);
                // enqueue returns at once. The callbacks run on an OkHttp worker thread and write
                // body and this call's status from there.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callStatus.set(3);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body into memory and closes it. A non-200 reply
                        // is read the same way, so status 1 does not mean success.
                        body[0] = response.body().string();
                        callStatus.set(1);
                    }
                });
            } catch (Exception e) {
                // Catches errors raised while building or enqueuing, such as
                // IllegalArgumentException from url() for a string that is not an absolute http or
                // https URL. For example, an empty apiURL with param "/api/x" gives "/api/x",
                // which ends here with status 3 at once.
                callStatus.set(3);
            }
        }
        // wait for the asynchronous call, about 10 seconds at most
        while (true) {
            // A non-null body means onResponse stored the reply, and 3 means failure; either one
            // ends the wait at once.
            if (body[0] != null || callStatus.get()==3){
                break;
            }
            if (repeat > 100) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                    repeat++;
                } catch (InterruptedException e) {
                    // The caller is being cancelled: keep its interrupt and stop waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Copies this call's outcome into the shared field. A callback that arrives after the
        // timeout writes only the old call's locals, so it can no longer change status.
        this.status = callStatus.get();
        // Null after a failure, a timeout or a skipped request.
        return body[0];
    }
    //----------------------------------------------------------------------------
    public String get(String param) {
        szgetMethod = apiURL+param;
        return getProcess(szgetMethod);
    }
    //----------------------------------------------------------------------------
    public String get_Airs(String param) {
        szgetMethod = apiAirURL+param;
        return getProcess(szgetMethod);
    }
    /**
     * Polls the same way as postProcess. Like the POST, this GET carries the access token once one
     * is set.
     */
    private synchronized String getProcess(String szgetMethod)  {
        final String[] body = new String[]{null};
        // This call's own status, so a late callback of an earlier call that timed out can't
        // end or change this one.
        final AtomicInteger callStatus = new AtomicInteger(0);
        int repeat = 0;
        this.status = 0;
        boolean connected = (szgetMethod!=null);
        if (connected) {
            try {
                // Only the token header is added; unlike the POST, no Content-type or Accept
                // header goes out.
                Request.Builder builder = new Request.Builder()
                        .url(szgetMethod);
                if (!Accesstoken.isEmpty()) {
                    builder.addHeader("X-Authorization", "Bearer " + Accesstoken);
                }
                Request request = builder.build();
                Call call = OKhttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callStatus.set(3);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        body[0] = response.body().string();
                        callStatus.set(1);
                    }
                });
            } catch (Exception e) {
                callStatus.set(3);
            }
        }
        while (true) {
            if (body[0] != null || callStatus.get()==3) {
                break;
            }
            if (repeat > 100) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                    repeat++;
                } catch (InterruptedException e) {
                    // The caller is being cancelled: keep its interrupt and stop waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        this.status = callStatus.get();
        return body[0];
    }
    //----------------------------------------------------------------------------
    public String getTextPlain(String param){
        final String[] body = new String[]{null};
        // This call's own status, so a late callback of an earlier call that timed out can't
        // end or change this one.
        final AtomicInteger callStatus = new AtomicInteger(0);
        int repeat = 0;
        Request request;
        szgetMethod = apiURL+param;
        // apiURL+param is never null, because a null param becomes the text "null", so this branch
        // always runs.
        if (szgetMethod!=null){
            try {
                this.status = 0;
                Request.Builder builder = new Request.Builder()
                        .url(szgetMethod);
                if (!Accesstoken.isEmpty()) {
                    builder.addHeader("X-Authorization", "Bearer " + Accesstoken);
                }
                request = builder.build();
                Call call = OKhttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callStatus.set(3);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        body[0] = response.body().string();
                        callStatus.set(1);
                    }
                });
                
            } catch (Exception e) {
                callStatus.set(3);
            }
            
        }
        while (true) {
            if (body[0] != null || callStatus.get()==3) {
                break;
            }
            if (repeat > 100) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                    repeat++;
                } catch (InterruptedException e) {
                    // The caller is being cancelled: keep its interrupt and stop waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        this.status = callStatus.get();
        return body[0];
    }
    //----------------------------------------------------------------------------
    public String delete(String param){
        final String[] body = new String[]{null};
        // This call's own status, so a late callback of an earlier call that timed out can't
        // end or change this one.
        final AtomicInteger callStatus = new AtomicInteger(0);
        int repeat = 0;
        Request request;
        szdelMethod = apiURL+param;
        if (szdelMethod!=null){
            try {
                this.status = 0;
                Request.Builder builder = new Request.Builder()
                        .url(szdelMethod)
                        .delete();
                if (!Accesstoken.isEmpty()) {
                    builder.addHeader("X-Authorization", "Bearer " + Accesstoken);
                }
                request = builder.build();
                Call call = OKhttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callStatus.set(3);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        body[0] = response.body().string();
                        callStatus.set(1);
                    }
                });

            } catch (Exception e) {
                callStatus.set(3);
            }
        }
        while (true) {
            if (body[0] != null || callStatus.get()==3) {
                break;
            }
            if (repeat > 100) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                    repeat++;
                } catch (InterruptedException e) {
                    // The caller is being cancelled: keep its interrupt and stop waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        this.status = callStatus.get();
        return body[0];
    }
    //----------------------------------------------------------------------------
    public static void main(String args[]) {
        JsonOkHttpClient client = new JsonOkHttpClient(apiURL);
        JSONObject jsonObj = new JSONObject();
        // test1 login
        String response = null;
        try {
            jsonObj.put("username",Common.g_szUser);
            jsonObj.put("password",Common.g_szPwd);
            response = client.post("/api/auth/login", jsonObj.toString());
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
    public void setAccesstoken(String accesstoken) {
        // Setting an empty string stops the X-Authorization header on later requests.
        Accesstoken = accesstoken;
    }
}
