/*
 * Wraps one JSON-over-HTTP client to reach three kinds of server endpoint. The first is REST paths
 * under /api for customers, users, devices, dashboards, credentials, telemetry, shared device
 * attributes and one-way RPC. The second is service-action paths such as /IOT/ServiceAction, where
 * a posted "method" field picks the operation and the app credentials from Common ride along in
 * every body. The third is relay and air-quality endpoints. Shared state lives in Common statics:
 * the server address, app credentials, phone MAC, and per-SID caches of device tokens and saved
 * settings mirrored into SharedPreferences. Failures are caught and printed, then reported as "",
 * null, false or an exception message.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.jaldanix.Gtracker_Wizard_CClock_US.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance owns its http client, so a token set by login or get_access_token applies only to
 * requests sent through that same instance.
 */
public class NBIot {
    /**
     * Sent as the owning tenant id inside every customer, user, device and dashboard body this
     * class creates.
     */
    private final String tenantId = "YOUR_TENANT_ID";

    /**
     * Entity-type labels paired with an id in the {id, entityType} objects that the create and
     * credential bodies carry.
     */
    private final String ENTITY_TYPE_TENANT = "TENANT";
    private final String ENTITY_TYPE_CUSTOMER = "CUSTOMER";
    private final String ENTITY_TYPE_USER = "USER";
    private final String ENTITY_TYPE_DEVICE = "DEVICE";

    /**
     * Last token returned by login; AccessToken holds the separate one from get_access_token.
     */
    public String token = "";
    public String AccessToken = "";
    public String user = "";
    public String pwd = "";


    /**
     * Created once in the constructor; every request in this class goes through it, so tokens set
     * on it persist across calls.
     */
    private JsonOkHttpClient httpClient = null;

    /**
     * An empty address keeps the current Common.iotServer. A non-empty one replaces that static
     * value, so every NBIot built afterwards also uses it, and the client is then built from
     * whichever value is current.
     */
    public NBIot(String iotServer) {
        if (!iotServer.isEmpty())
            Common.iotServer = iotServer;
        httpClient = new JsonOkHttpClient(Common.iotServer);
    }

    /**
     * Posts the "login" service action with the app credentials plus the caller's user id and
     * password. When the reply is non-empty, its "token" is stored both on this instance and in
     * the client, so later REST calls carry it. An empty or null reply returns "". A reply without
     * "token" throws before either store happens, and "" is returned.
     */
    public String login(String user, String pwd) {
        String token = "";
        JSONObject json = new JSONObject();

        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "login");
            json.put("user_id", user);
            json.put("user_pwd", pwd);
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null && !res.equals("")) {
                JSONObject jsonObject = new JSONObject(res);
                token = jsonObject.getString("token");
                this.token = token;
                httpClient.setToken(token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }


    /**
     * Fetches up to 9999 customers and returns the nested id.id of the first one whose name or
     * email equals companyTitle, ignoring case. For example, "acme" matches a customer named
     * "ACME". An empty title skips the scan. Any exception, including a customer entry that lacks
     * "email", ends the scan and returns "".
     */
    public String customerExists(String companyTitle) {
        try {
            String res = httpClient.get("/api/customers?limit=9999");
            if (res != null && !companyTitle.isEmpty()) {
                JSONObject json = new JSONObject(res);
                JSONArray arrayList = json.getJSONArray("data");

                for (int i = 0; i < arrayList.length(); i++) {
                    JSONObject customer = arrayList.getJSONObject(i);
                    if (customer.getString("name").equalsIgnoreCase(companyTitle) || customer.getString("email").equalsIgnoreCase(companyTitle)) {
                        return customer.getJSONObject("id").getString("id");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Scans every user of the customer without stopping at a match, so when several users share
     * the email, the id of the last one in the list is returned. No match, a null reply or a parse
     * error gives "".
     */
    public String userExists(String customerId, String email) {
        String userId = "";
        try {
            String res = httpClient.get("/api/customer/" + customerId + "/users?limit=9999");
            if (res != null) {
                JSONObject json = new JSONObject(res);
                JSONArray arrayList = json.getJSONArray("data");

                for (int i = 0; i < arrayList.length(); i++) {
                    JSONObject customer = arrayList.getJSONObject(i);
                    if (customer.getString("email").equalsIgnoreCase(email)) {
                        userId = customer.getJSONObject("id").getString("id");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Searches in two stages. If a customer id is given, its own devices are checked first;
     * otherwise, or if none is named sid, the whole tenant's device list is searched. Names are
     * compared to sid ignoring case. The first hit's nested id.id is returned, and "" is returned
     * when neither stage finds it.
     */
    public String deviceExists(String customerId, String sid) {
        try {
            if (customerId != null && !customerId.equals("")) {
                String res = httpClient.get("/api/customer/" + customerId + "/devices?limit=9999");
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    JSONArray arrayList = json.getJSONArray("data");

                    for (int i = 0; i < arrayList.length(); i++) {
                        JSONObject customer = arrayList.getJSONObject(i);
                        if (customer.getString("name").equalsIgnoreCase(sid)) {
                            return customer.getJSONObject("id").getString("id");
                        }
                    }
                }
            }

            // if device not belong to any customer
            String res = httpClient.get("/api/tenant/devices?limit=9999");
            if (res != null) {
                JSONObject json = new JSONObject(res);
                JSONArray arrayList = json.getJSONArray("data");

                for (int i = 0; i < arrayList.length(); i++) {
                    JSONObject customer = arrayList.getJSONObject(i);
                    if (customer.getString("name").equalsIgnoreCase(sid)) {
                        return customer.getJSONObject("id").getString("id");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The sid seeds additionalInfo as a comma-terminated list, so sid "A1" is stored as "A1,".
     * This is the format addSID2Customer and removeSIDFromCustomer search and edit.
     */
    public String createCustomer(String companyTitle, String email, String sid) {
        JSONObject json = new JSONObject();

        try {
            json.put("email", email);
            json.put("title", companyTitle);
            JSONObject tenantId = new JSONObject();
            tenantId.put("id", this.tenantId);
            tenantId.put("entityType", ENTITY_TYPE_TENANT);
            json.put("tenantId", tenantId);
            json.put("additionalInfo", sid + ",");

            // Returns the raw response body, or the exception message if building the body failed.
            return httpClient.post("/api/customer", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Same body as the three-argument form, but without additionalInfo, so the customer starts
     * with no sid list.
     */
    public String createCustomer(String companyTitle, String email) {
        JSONObject json = new JSONObject();

        try {
            json.put("email", email);
            json.put("title", companyTitle);
            JSONObject tenantId = new JSONObject();
            tenantId.put("id", this.tenantId);
            tenantId.put("entityType", ENTITY_TYPE_TENANT);
            json.put("tenantId", tenantId);

            return httpClient.post("/api/customer", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Posts the whole customer object read by the caller back, with only additionalInfo changed.
     * The sid is appended only when it is not already listed. On a parse error the
     * exception message is returned in place of a response.
     */
    public String addSID2Customer(String jsonCustomer, String sid) {
        try {
            JSONObject json = new JSONObject(jsonCustomer);
            String additionalInfo = json.getString("additionalInfo");
            // The leading comma lets the first entry match with a delimiter on both sides. With
            // "A1,B2," and sid "B2", the text ",A1,B2," contains ",B2,", so nothing is appended.
            // With sid "C3", the result is "A1,B2,C3,".
            if (additionalInfo != null && !("," + additionalInfo).contains("," + sid + ",")) {
                additionalInfo += sid + ",";
            }
            // The whole object read from jsonCustomer, with only this field replaced, is what gets
            // posted back.
            json.put("additionalInfo", additionalInfo);
            return httpClient.post("/api/customer", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Every listed occurrence of the sid is removed; other sids that end with it stay.
     */
    public String removeSIDFromCustomer(String jsonCustomer, String sid) {
        try {
            JSONObject json = new JSONObject(jsonCustomer);

            String additionalInfo = json.getString("additionalInfo");
            // indexOf only decides whether to attempt the edit; the delimited replace decides what
            // is removed. With "A1,B2,C3," and sid "B2", the text ",A1,B2,C3," becomes ",A1,C3,"
            // and dropping the first character gives "A1,C3,".
            if (additionalInfo != null && additionalInfo.indexOf(sid) >= 0) {
                additionalInfo = ("," + additionalInfo).replace("," + sid + ",", ",").substring(1);
            }
            json.put("additionalInfo", additionalInfo);
            return httpClient.post("/api/customer", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Returns the raw response body; GetadditionalInfo parses it for its additionalInfo field.
     */
    public String getCustomerInfo(String customerId) {
        return httpClient.get("/api/customer/" + customerId);
    }

    /**
     * Builds a CUSTOMER_USER tied to both the tenant and the given customer. sendMail becomes the
     * sendActivationMail query flag, "true" or "false". Returns the raw response, or the exception
     * message if the body could not be built.
     */
    public String createUser(String customerId, String name, String email, boolean sendMail) {
        JSONObject json = new JSONObject();

        try {
            json.put("email", email);
            json.put("name", name);
            json.put("authority", "CUSTOMER_USER");

            JSONObject tenantId = new JSONObject();
            tenantId.put("id", this.tenantId);
            tenantId.put("entityType", ENTITY_TYPE_TENANT);
            json.put("tenantId", tenantId);

            JSONObject customerIdJson = new JSONObject();
            customerIdJson.put("id", customerId);
            customerIdJson.put("entityType", ENTITY_TYPE_CUSTOMER);
            json.put("customerId", customerIdJson);

            return httpClient.post("/api/user?sendActivationMail=" + (sendMail ? "true" : "false"), json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Reads the user's activation link as plain text and keeps only what follows "?", then only
     * what follows the first "=", and sends that as activateToken with the new password. For
     * "x?activateToken=abc", the token becomes "abc". If there is no "?", indexOf gives -1 and
     * substring(0) keeps the whole text.
     */
    public String activeUser(String userId, String pwd) {
        JSONObject json = new JSONObject();

        try {
            String token = httpClient.getTextPlain("/api/user/" + userId + "/activationLink");
            token = token.substring(token.indexOf("?") + 1);
            json.put("password", pwd);
            json.put("activateToken", token.substring(token.indexOf("=") + 1));

            return httpClient.post("/api/noauth/activate", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * The device is named by the sid, given the fixed type "SIM Card", and linked to both the
     * tenant and the given customer in one body.
     */
    public String createDevice(String customerId, String sid) {
        JSONObject json = new JSONObject();

        try {
            json.put("name", sid);
            json.put("type", "SIM Card");
            JSONObject tenantId = new JSONObject();
            tenantId.put("id", this.tenantId);
            tenantId.put("entityType", ENTITY_TYPE_TENANT);
            json.put("tenantId", tenantId);

            JSONObject customerIdJson = new JSONObject();
            customerIdJson.put("id", customerId);
            customerIdJson.put("entityType", ENTITY_TYPE_CUSTOMER);
            json.put("customerId", customerIdJson);

            return httpClient.post("/api/device", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * The path carries both ids; the empty JSON object is only there because this is a post.
     */
    public String assignDevice(String customerId, String deviceId) {
        return httpClient.post("/api/customer/" + customerId + "/device/" + deviceId, "{}");
    }

    /**
     * Sends a DELETE whose path names only the device.
     */
    public String unAssignDevice(String customerId, String deviceId, String deviceName) {
        return httpClient.delete("/api/customer/device/" + deviceId);
    }

    /**
     * The device's existing credentials are read first so their "id" object can be copied into the
     * new body. That body sets credentialsId to the given key with type ACCESS_TOKEN and
     * references the device. A read without "id" throws, and the exception message is returned
     * instead of a response.
     */
    public String setDeviceAccessKey(String deviceId, String accessKey) {
        try {
            String res2 = httpClient.get("/api/device/" + deviceId + "/credentials");
            JSONObject json2 = new JSONObject(res2);
            JSONObject id = json2.getJSONObject("id");

            JSONObject json3 = new JSONObject();
            json3.put("credentialsId", accessKey);
            json3.put("credentialsType", "ACCESS_TOKEN");
            json3.put("id", id);

            JSONObject id2 = new JSONObject();
            id2.put("id", deviceId);
            id2.put("entityType", ENTITY_TYPE_DEVICE);
            json3.put("deviceId", id2);
            return httpClient.post("/api/device/credentials", json3.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * The dashboard is titled with the sid and tied to the tenant only; linking it to a customer
     * takes a separate call to assignDashboard.
     */
    public String createDashboard(String customerId, String sid) {
        JSONObject json = new JSONObject();

        try {
            json.put("title", sid);
            JSONObject tenantId = new JSONObject();
            tenantId.put("id", this.tenantId);
            tenantId.put("entityType", ENTITY_TYPE_TENANT);
            json.put("tenantId", tenantId);

            return httpClient.post("/api/dashboard", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Links an existing dashboard to a customer by path alone; the body is an empty object.
     */
    public String assignDashboard(String customerId, String dashboardId) {
        return httpClient.post("/api/customer/" + customerId + "/dashboard/" + dashboardId, "{}");
    }

    /**
     * Returns the customer's comma-terminated sid list, or "" when the reply cannot be parsed or
     * has no additionalInfo.
     */
    public String GetadditionalInfo(String customerId) {
        String res = getCustomerInfo(customerId);
        try {
            JSONObject json = new JSONObject(res);
            return json.getString("additionalInfo");

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Posts the "get_access_token" service action. A non-empty "token" is stored on this instance
     * and set in the client as its access token, which is kept apart from the login token. An
     * empty token, a null reply or a parse error returns "".
     */
    public String get_access_token() {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "get_access_token");
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String token = jsonObject.getString("token");
                if (!token.equals("")) {
                    this.AccessToken = token;
                    httpClient.setAccesstoken(token);
                    return this.AccessToken;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Scans all tenant devices whose type equals sdType, ignoring case. For each one it sends a
     * request for that device's "mc" attribute values and returns the device's id as soon as any
     * value equals MAC, ignoring case. The number of requests therefore grows with the number of
     * devices of that type. A null or empty MAC skips everything.
     */
    public String getDeviceSIDByMAC(String sdType, String MAC) {
        String SID = "";
        if (MAC != null && !MAC.isEmpty()) {
            try {
                String res = httpClient.get("/api/tenant/devices?limit=9999");
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    JSONArray arrayList = json.getJSONArray("data");

                    for (int i = 0; i < arrayList.length(); i++) {
                        JSONObject customer = arrayList.getJSONObject(i);
                        if (customer.getString("type").equalsIgnoreCase(sdType)) {
                            SID = customer.getJSONObject("id").getString("id");
                            String entityType = customer.getJSONObject("id").getString("entityType");
                            if (SID != null && entityType != null) {
                                // The entity type and id read from the device's own id object form
                                // the telemetry path, for example
                                // /api/plugins/telemetry/DEVICE/<id>/values/attributes?keys=mc.
                                String res2 = httpClient.get("/api/plugins/telemetry/" + entityType + "/" + SID + "/values/attributes?keys=mc");
                                if (res2 != null) {
                                    JSONArray arrayList2 = new JSONArray(res2);

                                    for (int j = 0; j < arrayList2.length(); j++) {
                                        JSONObject customer2 = arrayList2.getJSONObject(j);
                                        if (customer2.getString("value").equalsIgnoreCase(MAC)) {
                                            return SID;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // No device of that type has this MAC.
        return "";
    }

    /**
     * Resolves sid to a device id through deviceExists, fetches that device by id, and returns the
     * "type" of the first entry in the reply array. An empty array, a null reply or a parse error
     * gives "".
     */
    public String getDeviceTypeBySID(String customerId, String sid){
        String tmp = deviceExists(customerId, sid);
        if (sid != null && !sid.isEmpty()) {
            try {
                String res = this.httpClient.get("/api/devices?deviceIds=" + tmp);
                if (res != null) {
                    JSONArray arr = new JSONArray(res);
                    int len = arr.length();
                    if (len > 0){
                        JSONObject jo = arr.getJSONObject(0);
                        return jo.getString("type");
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the raw reply of the lookup by id; deviceid may hold whatever the deviceIds query
     * accepts.
     */
    public String GetDeviceInfo(String deviceid) {
        return httpClient.get("/api/devices?deviceIds=" + deviceid);
    }

    /**
     * The tenant scan only decides whether the attribute request is sent. It must find a device
     * whose customerId.id equals customerId, ignoring case. The request then uses the id that
     * deviceExists returned for sid, together with the entity type of the scanned device, and the
     * first "mc" value in the reply is returned.
     */
    public String getMACBySID(String customerId, String sid) {
        String tmp = deviceExists(customerId, sid);
        if (sid != null && !sid.isEmpty()) {
            try {
                String res = this.httpClient.get("/api/tenant/devices?limit=9999");
                if (res != null) {
                    JSONObject json2 = new JSONObject(res);
                    JSONArray arrayList2 = json2.getJSONArray("data");
                    for (int j = 0; j < arrayList2.length(); j++) {
                        JSONObject customer2 = arrayList2.getJSONObject(j);
                        String sid2_entityType = customer2.getJSONObject("id").getString("entityType");
                        // A tenant device entry without a customerId object throws here, ending
                        // the scan with "".
                        String sid2_Customerid = customer2.getJSONObject("customerId").getString("id");
                        if (sid2_Customerid.equalsIgnoreCase(customerId)) {
                            if (tmp != null && sid2_entityType != null) {
                                String res2 = httpClient.get("/api/plugins/telemetry/" + sid2_entityType + "/" + tmp + "/values/attributes?keys=mc");
                                if (res2 != null) {
                                    arrayList2 = new JSONArray(res2);
                                    if (arrayList2.length() > 0) {
                                        JSONObject json22 = arrayList2.getJSONObject(0);
                                        return json22.getString("value");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Posts the "update_share_password" service action for the SID. Only a "result" equal to
     * "Success!", ignoring case, counts as success; a null reply, any other result or a parse
     * error gives false.
     */
    public boolean ChangPwdForSID(String SID, String accesskey) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("SID", SID);
            json.put("access_key", accesskey);
            json.put("method", "update_share_password");
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res == null) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(res);
            if (jsonObject.getString("result").equalsIgnoreCase("Success!")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Long-polls the device's attribute-update endpoint, with timeout=20000 in the query, using
     * the token GetDeviceToken resolves for the SID. It returns true only when the reply is an
     * empty string. Any exception is caught and gives false.
     */
    public boolean Setattributesupdates(String SID) {
        boolean phoneMacOK = false;
        try {

            String Token = GetDeviceToken(SID, "");
            String res = httpClient.get("/api/v1/" + Token + "/attributes/updates?timeout=20000");


            if (res.equals("")) {
                phoneMacOK = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneMacOK;
    }

    /**
     * Requests the four shared attributes and fills slots 0 to 3 with astr, aend, Timertl and
     * Timertla from the reply's top-level keys. A key that is absent leaves its slot null, so
     * {"astr":"08:00"} yields ["08:00", null, null, null].
     */
    public String[] GetTurnOnPeriod(String SID) {
        String result[] = new String[4];
        try {
            String DeviceToken = GetDeviceToken(SID, "");
            String res = httpClient.get("/api/v1/" + DeviceToken + "/attributes?sharedKeys=astr,aend,Timertl,Timertla");
            // A null or empty reply returns null rather than an array, so callers must check for
            // both null and null slots.
            if (res == null || res.equals("")) {
                return null;
            }
            JSONObject attributes = new JSONObject(res);
            if (attributes.has("astr"))
                result[0] = attributes.getString("astr");
            if (attributes.has("aend"))
                result[1] = attributes.getString("aend");
            if (attributes.has("Timertl"))
                result[2] = attributes.getString("Timertl");
            if (attributes.has("Timertla"))
                result[3] = attributes.getString("Timertla");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Saves astr and aend as device attributes through the SID's device token. Success means the
     * post returned an empty body; a null reply counts as failure.
     */
    public boolean SetTurnOnPeriod(String SID, String astr, String aend) {
        boolean phoneMacOK = false;
        try {
            String DeviceToken = GetDeviceToken(SID, "");
            JSONObject json = new JSONObject();
            json.remove("astr");
            json.put("astr", astr);
            json.remove("aend");
            json.put("aend", aend);


            String res = httpClient.post("/api/v1/" + DeviceToken + "/attributes", json.toString());


            if ("".equals(res)) {
                phoneMacOK = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phoneMacOK;
    }

    /**
     * Slot 0 is Timertl and slot 1 is Timertla, the names SetAlermEnergysavingTime saves them
     * under. A missing key throws and leaves that slot, and any after it, null.
     */
    public String[] GetAlermEnergysavingTime(String SID) {
        String result[] = new String[2];
        try {
            String DeviceToken = GetDeviceToken(SID, "");
            String res = httpClient.get("/api/v1/" + DeviceToken + "/attributes?sharedKeys=Timertl,Timertla");
            // With a null reply both slots stay null and the array is still returned.
            if (res != null) {
                JSONObject attributes = new JSONObject(res);
                result[0] = attributes.getString("Timertl");
                result[1] = attributes.getString("Timertla");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works in two steps. First it saves Timertl and Timertla as device attributes through the
     * SID's token. Only if that post returns an empty body does it send the one-way RPC "setPof"
     * to the MAC. Success requires the RPC reply to be null or empty.
     */
    public boolean SetAlermEnergysavingTime(String SID, String MAC, String Timertl, String Timertla) {
        boolean phoneMacOK = false;
        try {
            String DeviceToken = GetDeviceToken(SID, "");
            JSONObject json = new JSONObject();
            json.remove("Timertl");
            json.put("Timertl", Timertl);
            json.remove("Timertla");
            json.put("Timertla", Timertla);

            String res2 = httpClient.post("/api/v1/" + DeviceToken + "/attributes", json.toString());


            if ("".equals(res2)) {
                JSONObject json3 = new JSONObject();
                JSONObject params = new JSONObject();
                params.put("timertl", Timertl);
                params.put("timertla", Timertla);
                json3.put("method", "setPof");
                // params is embedded as a JSON string rather than a nested object, with lower-case
                // keys, for example "{\"timertl\":\"5\",\"timertla\":\"10\"}".
                json3.put("params", params.toString());

                String res = httpClient.post("/api/plugins/rpc/oneway/" + MAC, json3.toString());
                if (res == null || res.equals("")) {
                    phoneMacOK = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return phoneMacOK;
    }

    /**
     * Resolves the device id, reads the full device, replaces only its type and posts the whole
     * object back. It reports true only when the type in the reply equals newType exactly, with
     * case counting.
     */
    public boolean ChangDeviceTypeBySID(String customerId, String sid, String newType) {
        String id = deviceExists(customerId, sid);
        if (sid != null && !sid.isEmpty()) {
            try {
                String res = httpClient.get("/api/device/" + id);

                JSONObject json = new JSONObject(res);
                json.remove("type");
                json.put("type", newType);
                res = httpClient.post("/api/device", json.toString());
                if (res != null) {
                    json = new JSONObject(res);
                    String type = json.getString("type");
                    if (type.equals(newType))
                        return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posts "encode_simcardid" and returns the "SID" field of the reply. A null reply, a missing
     * field or a parse error returns "". DecodeSID is the same request with "decode_simcardid".
     */
    public String EncodeSID(String simid) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("SID", simid);
            json.put("method", "encode_simcardid");
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String SID = jsonObject.getString("SID");
                if (SID != "") {
                    return SID;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String DecodeSID(String simid) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("SID", simid);
            json.put("method", "decode_simcardid");
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String SID = jsonObject.getString("SID");

                if (SID != "") {
                    return SID;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A limit of 0 becomes 2000. The device lookup by id may return several entries, and for each
     * one the method reads its timeseries key names, joins them into query parameters, and fetches
     * raw values for a fixed window ending now. Each non-null values reply is added to the list,
     * so the list can be empty but is never null.
     */
    public List<String> GetDeviceHistory(String deviceid, int limit) {
        if (limit == 0) {
            limit = 2000;
        }

        List<String> deviceinfo = new ArrayList<>();
        if (deviceid != "") {
            try {
                String res = httpClient.get("/api/devices?deviceIds=" + deviceid);
                if (res != null) {
                    JSONArray arr = new JSONArray(res);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.getJSONObject(i);
                        String entitytype = jo.getJSONObject("id").getString("entityType");
                        String sid = jo.getJSONObject("id").getString("id");
                        // Each device's query carries its own keys only.
                        String keys = "";

                        String keyres = httpClient.get("/api/plugins/telemetry/" + entitytype + "/" + sid + "/keys/timeseries");
                        // A device whose key list could not be read is skipped.
                        if (keyres == null) {
                            continue;
                        }
                        JSONArray keyarr = new JSONArray(keyres);

                        for (int k = 0; k < keyarr.length(); k++) {
                            // Empty key names are left out; the keys ["t","h"] give
                            // "&keys=t&keys=h".
                            if (!keyarr.get(k).toString().equals("")) {
                                keys += "&keys=" + keyarr.get(k).toString();
                            }
                        }

                        Date endTimes = new Date();
                        Date startTimes = new Date();
                        // On API 24 (N) and later, the window starts one calendar year before now,
                        // using the ICU Calendar.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                            format.setTimeZone(TimeZone.getDefault());

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(endTimes);
                            calendar.add(Calendar.YEAR, -1);
                            startTimes = calendar.getTime();
                        } else {
                            // On older versions, Date.setDate is lenient, so a day-of-month that
                            // drops below 1 rolls into earlier months; the start ends up 100 days
                            // before now.
                            startTimes.setDate(endTimes.getDate() - 100);
                        }
                        // startTs and endTs are epoch milliseconds as decimal strings, the form
                        // the values query takes.
                        String startTs = String.valueOf(startTimes.getTime());
                        String endTs = String.valueOf(endTimes.getTime());
                        if (deviceid != null && entitytype != null) {
                            String res2 = httpClient.get("/api/plugins/telemetry/" + entitytype + "/" + sid + "/values/timeseries?limit=" + String.valueOf(limit) + "&agg=NONE" + keys + "&startTs=" + startTs + "&endTs=" + endTs);
                            if (res2 != null) {
                                deviceinfo.add(res2);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceinfo;
    }

    /**
     * Same flow as the two-argument form, but the caller supplies the window and both requests are
     * retried. startTimes and endTimes must be non-null, since their getTime values go straight
     * into the query. A limit of 0 becomes 2000.
     */
    public List<String> GetDeviceHistory(String deviceid, Date startTimes, Date endTimes, int limit) {
        if (limit == 0) {
            limit = 2000;
        }

        List<String> deviceinfo = new ArrayList<>();
        if (deviceid != "") {
            try {
                String res = httpClient.get("/api/devices?deviceIds=" + deviceid);
                if (res != null) {
                    JSONArray arr = new JSONArray(res);

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.getJSONObject(i);
                        String entitytype = jo.getJSONObject("id").getString("entityType");
                        String sid = jo.getJSONObject("id").getString("id");
                        // Each device's query carries its own keys only.
                        String keys = "";

                        String keyres = null;
                        int i2 = 0;
                        // Up to five tries, 500 ms apart, to read the key list.
                        while (i2 < 5) {
                            keyres = httpClient.get("/api/plugins/telemetry/" + entitytype + "/" + sid + "/keys/timeseries");
                            if (keyres != null) {
                                break;
                            }
                            try {
                                Thread.sleep(500);//重連
                                i2++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A device whose key list could not be read in five tries is skipped.
                        if (keyres == null) {
                            continue;
                        }

                        JSONArray keyarr = new JSONArray(keyres);

                        // When the raw key list text contains "dcon" anywhere, the key "pw" is
                        // left out of the query. The keys ["dcon","pw","t"] give
                        // "&keys=dcon&keys=t"; without "dcon", every key is sent.
                        if (keyres.contains("dcon")) {
                            for (int k = 0; k < keyarr.length(); k++) {
                                if (!keyarr.get(k).toString().equals("pw")) {
                                    keys += "&keys=" + keyarr.get(k).toString();
                                }
                            }
                        } else {
                            for (int k = 0; k < keyarr.length(); k++) {
                                keys += "&keys=" + keyarr.get(k).toString();
                            }
                        }

                        String startTs = String.valueOf(startTimes.getTime());
                        String endTs = String.valueOf(endTimes.getTime());
                        if (deviceid != null && entitytype != null) {
                            int i3 = 0;
                            // Up to five tries, one second apart, while the values reply is null.
                            // Any non-null reply ends the loop.
                            while (i3 < 5) {
                                String res2 = httpClient.get("/api/plugins/telemetry/" + entitytype + "/" + sid + "/values/timeseries?limit=" + String.valueOf(limit) + "&agg=NONE" + keys + "&startTs=" + startTs + "&endTs=" + endTs);
                                if (res2 == null) {
                                    try {
                                        Thread.sleep(1000);
                                        i3++;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                // an empty "{}" answer is not retried, only skipped
                                if (!res2.equals("{}")) {
                                    deviceinfo.add(res2);
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceinfo;
    }

    /**
     * Posts the "verify_share_password" service action with the SID and access key. Only a
     * "result" equal to "Success!", ignoring case, returns true.
     */
    public boolean verify_share_password(String SID, String accesskey) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("SID", SID);
            json.put("access_key", accesskey);
            json.put("method", "verify_share_password");
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("Success!")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the one-way RPC "setGpio" with params {"bz":bz} as a JSON string. It reports true only
     * when the reply body is empty.
     */
    public boolean PlaySound(String devid, int bz) {
        boolean phoneMacOK = false;
        JSONObject json2 = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.put("bz", bz);
            json2.put("method", "setGpio");
            json2.put("params", params.toString());

            String res = httpClient.post("/api/plugins/rpc/oneway/" + devid, json2.toString());
            if ("".equals(res)) {
                phoneMacOK = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phoneMacOK;
    }

    /**
     * Uses the same "setGpio" RPC with dout and value. Unlike PlaySound, any non-null reply counts
     * as success, including an error body.
     */
    public boolean Lock(String devid, int dout, int v) {
        JSONObject json2 = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.put("dout", dout);
            params.put("value", v);
            json2.put("method", "setGpio");
            json2.put("params", params.toString());

            String res = httpClient.post("/api/plugins/rpc/oneway/" + devid, json2.toString());
            return res != null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the SID's device token from the Common.m_szDeviceACCESS_TOKEN cache when it is
     * present and non-empty. Otherwise it asks the "get_device_token" service action for one. The
     * token comes back as null when the action gives no AccessToken or the request fails.
     */
    public String GetDeviceToken(String SID, String MAC) {
        String access_token = null;

        try {
            if (Common.m_szDeviceACCESS_TOKEN != null) {
                access_token = Common.m_szDeviceACCESS_TOKEN.get(SID);
            }

            if (access_token == null || access_token.equals("")) {
                JSONObject json = new JSONObject();
                json.put("user", Common.g_szUser);
                json.put("pwd", Common.g_szPwd);
                // With an empty SID, the MAC is sent in the SID field together with "mt":"cl";
                // attribute callers that pass "" as MAC therefore need a non-empty SID.
                if (!SID.equals("")) {
                    json.put("SID", SID);
                } else {
                    json.put("SID", MAC);
                    json.put("mt", "cl");
                }
                json.put("method", "get_device_token");


                String res2 = httpClient.post3("/IOT/ServiceAction", json.toString());
                if (res2 != null) {
                    JSONObject jsonObject = new JSONObject(res2);
                    if (jsonObject.has("AccessToken")) {
                        access_token = jsonObject.getString("AccessToken");
                        // The token is cached under the SID argument as given, both in memory and
                        // in the "DevicesACCESS_TOKEN" preferences, so later calls with the same
                        // SID skip the request.
                        Common.m_szDeviceACCESS_TOKEN.put(SID, access_token);
                        Common.m_context.getSharedPreferences("DevicesACCESS_TOKEN", Context.MODE_PRIVATE).edit().putString(SID, access_token).apply();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return access_token;
    }

    /**
     * Posts a single "get_device_telemetry" service action and returns its raw reply in a list;
     * the list is empty when the reply is null.
     */
    public List<String> GetDeviceHistory2(String deviceid) {
        List<String> deviceinfo = new ArrayList<>();
        try {
            JSONObject json = new JSONObject();
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("device_id", deviceid);
            json.put("method", "get_device_telemetry");
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                deviceinfo.add(res);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceinfo;
    }

    /**
     * Posts "assign_device_to_user" to the /IOT2 path, with the phone MAC as user_id and UserID as
     * device_id. A non-empty client_mac replaces MAC and adds "mt":"cl". Only a "result" of
     * "Success!", ignoring case, gives true.
     */
    public boolean assign_device_to_user(String MAC, String client_mac, String UserID) {
        JSONObject json = new JSONObject();
        try {
            // The phone MAC is read once through Common.GetphoneMac and kept in Common for later
            // calls.
            if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
                Common.m_szphonemac = Common.GetphoneMac();
            }

            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("user_id", Common.m_szphonemac);
            json.put("method", "assign_device_to_user");
            if (!client_mac.equals("")) {
                json.put("MAC", client_mac);
                json.put("mt", "cl");
            } else {
                json.put("MAC", MAC);
            }
            json.put("device_id", UserID);

            String res = httpClient.post3("/IOT2/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("Success!"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the same identity fields as assign_device_to_user, without a device id. On a
     * "Success!" result it returns the device_id the server reports; otherwise it returns "".
     */
    public String unassign_device_to_user(String MAC, String client_mac) {
        String device_id = "";

        JSONObject json = new JSONObject();

        try {
            if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
                Common.m_szphonemac = Common.GetphoneMac();
            }

            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("user_id", Common.m_szphonemac);
            json.put("method", "unassign_device_to_user");
            if (!client_mac.equals("")) {
                json.put("MAC", client_mac);
                json.put("mt", "cl");
            } else {
                json.put("MAC", MAC);
            }

            String res = httpClient.post3("/IOT2/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("Success!"))
                    device_id = jsonObject.getString("device_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device_id;
    }

    /**
     * Sends Common.szEmail as user_id and returns the reply's "result" text as it is, or "" on a
     * null reply or a parse error.
     */
    public String gen_vc() {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("user_id", Common.szEmail);
            json.put("method", "gen_vc");

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String additionalInfo = jsonObject.getString("result");
                return additionalInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Registers Common.szEmail with a name, password and locale. Only a "result" of "0" counts as
     * success.
     */
    public boolean regist(String locale, String user_name, String user_pwd) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("user_id", Common.szEmail);
            json.put("method", "regist");
            json.put("user_name", user_name);
            json.put("user_pwd", user_pwd);
            json.put("locale", locale);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("0")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Asks for a password reset for Common.szEmail in the given locale; success again means a
     * "result" of "0".
     */
    public boolean reset_pwd(String locale) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("user_id", Common.szEmail);
            json.put("method", "reset_pwd");
            json.put("locale", locale);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("0")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the old and new passwords for Common.szEmail, and reports true only on a "result" of
     * "0".
     */
    public boolean change_pwd(String old_pwd, String new_pwd) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("user_id", Common.szEmail);
            json.put("method", "change_pwd");
            json.put("old_pwd", old_pwd);
            json.put("new_pwd", new_pwd);
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("0")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends only the coordinates and device identity to the service action; county and site go
     * only into the copy saved afterwards. Saving happens only when "result" equals
     * "MB102_NDD1;CONFIG;OK", ignoring case. Its result does not affect the true returned here.
     */
    public boolean set_location(String phone_mac, String MAC, String ClientMAC, String county, String site, double lat, double lng) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "set_location");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            json.put("lat", lat);
            json.put("lng", lng);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("MB102_NDD1;CONFIG;OK")) {

                    JSONObject json2 = new JSONObject();
                    json2.put("County", county);
                    json2.put("Site", site);
                    json2.put("lat", lat);
                    json2.put("lng", lng);
                    // MAC and ClientMAC are passed into Savelocation's SID and MAC parameters, so
                    // the cache key is the device MAC.
                    Savelocation(MAC, ClientMAC, json2);

                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores the settings object as a JSON string under the single key locationSettingData. For
     * example, {"County":"X"} is posted as {"locationSettingData":"{\"County\":\"X\"}"}. Without a
     * device token, nothing is posted or cached.
     */
    public boolean Savelocation(String SID, String MAC, JSONObject json) {
        boolean phoneMacOK = false;
        try {

            String DeviceToken = GetDeviceToken(SID, MAC);
            JSONObject json2 = null;
            if (DeviceToken != null) {
                json2 = new JSONObject();
                json2.remove("locationSettingData");
                json2.put("locationSettingData", json.toString());

                httpClient.post("/api/v1/" + DeviceToken + "/attributes", json2.toString());
            }
            if (json2 != null) {
                // The wrapped string is kept in Common.m_LocationSettingData and in the
                // "Deviceslocation" preferences, both keyed by SID.
                Common.m_LocationSettingData.put(SID, json2.toString());
                Common.m_context.getSharedPreferences("Deviceslocation", Context.MODE_PRIVATE).edit().putString(SID, json2.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phoneMacOK;
    }

    /**
     * Reads the locationSettingData attribute through the device token, making up to three
     * attempts 50 ms apart while the reply is empty. It returns the parsed reply, whose
     * locationSettingData value is itself a JSON string, or null if every attempt fails.
     */
    public JSONObject Get_location(String SID, String MAC) {
        JSONObject json3 = null;
        try {

            String DeviceToken = GetDeviceToken(SID, MAC);
            String res = "";
            int i = 0;
            //嘗試讀到為止
            do {
                res = httpClient.get("/api/v1/" + DeviceToken + "/attributes?sharedKeys=locationSettingData");

                if (res.equals("")) {
                    Thread.sleep(50);
                } else {
                    json3 = new JSONObject(res);
                    break;
                }
                i++;
            } while (res.equals("") && i < 3);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json3;
    }

    /**
     * Sends the display settings with the same identity rules as set_location. Only a "result" of
     * "MB102_NDD1;CONFIG;OK", ignoring case, triggers saving through Savedisplay and a true
     * return.
     */
    public boolean set_display(String zip, String phone_mac, String MAC, String ClientMAC, int hour, String tempidx, String humdidx, String airidx, String uvidx, int tzone, String country) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "set_display");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            json.put("hour", hour);
            // Only an OFF value, in any case, is lower-cased for tempidx and humdidx; airidx and
            // uvidx are always lower-cased. So "Off" is sent as "off", while the saved copy below
            // keeps "Off".
            if (tempidx.equalsIgnoreCase("OFF")) {
                json.put("tempidx", tempidx.toLowerCase());
            } else {
                json.put("tempidx", tempidx);
            }
            if (humdidx.equalsIgnoreCase("OFF")) {
                json.put("humdidx", humdidx.toLowerCase());
            } else {
                json.put("humdidx", humdidx);
            }
            json.put("airidx", airidx.toLowerCase());
            json.put("uvidx", uvidx.toLowerCase());
            json.put("tzone", tzone);
            json.put("country", country);
            json.put("zip", zip);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equalsIgnoreCase("MB102_NDD1;CONFIG;OK")) {

                    JSONObject json2 = new JSONObject();
                    json2.put("hour", hour);
                    json2.put("tempidx", tempidx);
                    json2.put("humdidx", humdidx);
                    json2.put("airidx", airidx);
                    json2.put("uvidx", uvidx);
                    json2.put("tzone", tzone);
                    json2.put("country", country);
                    json2.put("zip", zip);
                    Savedisplay(MAC, ClientMAC, json2);
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same store as Savelocation: the object goes as a string under DisplaySettingData to the
     * device attributes, then into Common.m_DisplaySettingData and the "DevicesDisplay"
     * preferences keyed by SID.
     */
    public boolean Savedisplay(String SID, String MAC, JSONObject json) {
        try {

            String DeviceToken = GetDeviceToken(SID, MAC);
            JSONObject json2 = null;
            if (DeviceToken != null) {
                json2 = new JSONObject();
                json2.remove("DisplaySettingData");
                json2.put("DisplaySettingData", json.toString());

                httpClient.post("/api/v1/" + DeviceToken + "/attributes", json2.toString());
            }
            if (json2 != null) {
                Common.m_DisplaySettingData.put(SID, json2.toString());
                Common.m_context.getSharedPreferences("DevicesDisplay", Context.MODE_PRIVATE).edit().putString(SID, json2.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes a single attempt, unlike Get_location. It returns null when there is no token or the
     * reply is null or empty.
     */
    public JSONObject Get_display(String SID, String MAC) {
        JSONObject json3 = null;
        try {

            String DeviceToken = GetDeviceToken(SID, MAC);
            if (DeviceToken != null) {
                String res = httpClient.get("/api/v1/" + DeviceToken + "/attributes?sharedKeys=DisplaySettingData");
                if (res != null && !res.equals("")) {
                    json3 = new JSONObject(res);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json3;
    }

    /**
     * Schedules an alarm by id with time, days and playback counts, using the usual device_mac and
     * "mt" choice.
     */
    public boolean set_warn(String phone_mac, String MAC, String ClientMAC, int id, String time, String days, int numberOfSong, int timesOfPlay, int secondOfBlink) {
        try {
            JSONObject json = new JSONObject();
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "set_warn");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            json.put("id", id);
            json.put("time", time);
            json.put("days", days);
            json.put("numberOfSong", numberOfSong);
            json.put("timesOfPlay", timesOfPlay);
            json.put("secondOfBlink", secondOfBlink);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String result = jsonObject.getString("result");
                // Success needs a result containing both "MB102_NDD1;EVENT;<MAC>;SCH,<id>" and
                // "5RD". MAC "AA" with id 3 expects "MB102_NDD1;EVENT;AA;SCH,3". The MAC argument
                // is used here even when ClientMAC was the one sent.
                if (result.contains("MB102_NDD1;EVENT;" + MAC + ";SCH," + String.valueOf(id))) {
                    if (result.contains("5RD")) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cancels an alarm by id and checks the reply the same way set_warn does.
     */
    public boolean cancel_warn(String phone_mac, String MAC, String ClientMAC, int id) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "cancel_warn");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            json.put("id", id);
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());

            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String result = jsonObject.getString("result");
                if (result.contains("MB102_NDD1;EVENT;" + MAC + ";SCH," + String.valueOf(id))) {
                    if (result.contains("5RD")) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Retries up to five times while the reply is null. wait needs this object's monitor, which
     * the synchronized modifier supplies. A notify on this instance could end a wait early. After
     * five null replies it returns "".
     */
    public synchronized String query_warn(String phone_mac, String MAC, String ClientMAC) {
        String res = "";
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "query_warn");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }

            int i = 0;
            while (i < 5) {
                String res2 = httpClient.post3("/IOT/ServiceAction", json.toString());
                if (res2 != null) {
                    JSONObject jsonObject = new JSONObject(res2);
                    return jsonObject.getString("result");
                }
                try {
                    this.wait(1000);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the raw "result" of the "query_online" action for the phone, or "" on a null reply
     * or a parse error.
     */
    public String query_online(String phone_mac) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "query_online");
            json.put("phone_mac", phone_mac);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                return jsonObject.getString("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Always sends MAC as device_mac, with no client-MAC variant. Success means an empty "result".
     */
    public boolean play_sound(String phone_mac, String MAC, int numberOfSong, int timesOfPlay, int secondOfBlink) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "play_sound");
            json.put("phone_mac", phone_mac);
            json.put("device_mac", MAC);
            json.put("numberOfSong", numberOfSong);
            json.put("timesOfPlay", timesOfPlay);
            json.put("secondOfBlink", secondOfBlink);

            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.getString("result").equals("")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Asks the /IOT2 path to create a device. "Success!" returns the new device_id, and any other
     * result returns "" except "Device Exists". In that case the device is first unassigned from
     * the phone user. The id from that reply is then passed to set_device_type on the shared
     * Common.nbIot instance, not this one, and the id that call reads is returned.
     */
    public String create_device_by_mac(String MAC, String client_mac, String manufacturer, String device_name, int device_type) {
        String device_id = "";
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "create_device_by_mac");
            if (!client_mac.equals("")) {
                json.put("MAC", client_mac);
                json.put("mt", "cl");
            } else {
                json.put("MAC", MAC);
            }
            json.put("manufacturer", manufacturer);
            json.put("device_name", device_name);
            json.put("device_type", String.valueOf(device_type));

            String res = httpClient.post3("/IOT2/ServiceAction", json.toString());

            if (res != null) {
                JSONObject jsonObject = new JSONObject(res);
                String result = jsonObject.getString("result");
                if (result.equalsIgnoreCase("Success!")) {
                    device_id = jsonObject.getString("device_id");
                } else {
                    device_id = "";
                }

                if (result.equalsIgnoreCase("Device Exists")) {
                    if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
                        Common.m_szphonemac = Common.GetphoneMac();
                    }
                    device_id = unassign_device_to_user(MAC, client_mac);
                    device_id = Common.nbIot.set_device_type(device_id, device_name, MAC, client_mac, String.valueOf(device_type));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device_id;

    }

    public String get_user_device(String user, String user_pwd) {
        // The password passes through EncodeSID first, which is a separate request. If that fails,
        // "" is sent as user_pwd.
        String user_pwd2 = EncodeSID(user_pwd);
        JSONObject json = new JSONObject();
        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "get_user_device");
            json.put("user_id", user);
            json.put("user_pwd", user_pwd2);

            return httpClient.post3("/IOT/ServiceAction", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A non-empty phone_mac is sent in the SID field with "mt":"cl"; otherwise SID is sent.
     * Returns the nested id.id from a non-empty reply, or "" when the reply is empty or lacks it.
     */
    public String set_device_type(String device_id, String device_name, String SID, String phone_mac, String device_type) {
        String id = "";
        JSONObject json = new JSONObject();

        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "set_device_type");
            json.put("device_id", device_id);
            json.put("device_name", device_name);
            if (!phone_mac.equals("")) {
                json.put("SID", phone_mac);
                json.put("mt", "cl");
            } else {
                json.put("SID", SID);
            }
            json.put("device_type", device_type);

            String res = httpClient.post3("/IOT2/ServiceAction", json.toString());

            if (res != null && !res.equals("")) {
                JSONObject jsonObject = new JSONObject(res);
                id = jsonObject.getJSONObject("id").getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Posts the "reset_device" action and ignores the reply; only a body-building error is
     * reported, and only through printStackTrace.
     */
    public void reset_device(String phone_mac, String MAC) {
        JSONObject json = new JSONObject();

        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "reset_device");
            json.put("phone_mac", phone_mac);
            json.put("device_mac", MAC);

            httpClient.post3("/IOT/ServiceAction", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like reset_device, the reply is ignored; logout_device below differs only in the method
     * name.
     */
    public void login_device(String phone_mac, String MAC, String ClientMAC) {
        JSONObject json = new JSONObject();

        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "login_device");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            httpClient.post3("/IOT/ServiceAction", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout_device(String phone_mac, String MAC, String ClientMAC) {
        JSONObject json = new JSONObject();

        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "logout_device");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            httpClient.post3("/IOT/ServiceAction", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success needs a "result" equal to "MB102_NDD1;DATA;;HELLO2", ignoring case.
     */
    public boolean keep_alive(String phone_mac, String MAC, String ClientMAC) {
        JSONObject json = new JSONObject();

        try {
            json.put("user", Common.g_szUser);
            json.put("pwd", Common.g_szPwd);
            json.put("method", "keep_alive");
            json.put("phone_mac", phone_mac);

            if (!ClientMAC.equals("")) {
                json.put("device_mac", ClientMAC);
                json.put("mt", "cl");
            } else {
                json.put("device_mac", MAC);
            }
            String res = httpClient.post3("/IOT/ServiceAction", json.toString());
            if (res != null) {
                JSONObject object = new JSONObject(res);
                if (object.getString("result").equalsIgnoreCase("MB102_NDD1;DATA;;HELLO2")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Queries the relay endpoint through post_Air with fixed relay credentials. A null reply stays
     * null. A reply containing "HTTP Status", "[]", "Internal Server Error" or "not found."
     * anywhere also becomes null, so a list that holds any empty array is discarded too.
     */
    public String get_temp_station_list(String country_code) {
        String res = null;
        JSONObject json = new JSONObject();
        try {
            json.put("user", "relay-user@relay.example");
            json.put("pwd", "YOUR_RELAY_PASSWORD");
            json.put("method", "get_temp_station_list");
            json.put("country_code", country_code);

            res = httpClient.post_Air("/RELAY/ServiceAction", json.toString());

            if (res == null) {
                return res;
            }
            if (res.contains("HTTP Status")) {
                return null;
            }
            if (res.contains("[]")) {
                return null;
            }
            if (res.contains("Internal Server Error")) {
                return null;
            }
            if (res.contains("not found.")) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same relay request and the same four text filters as get_temp_station_list, for the
     * "get_aqhi_station_list" method.
     */
    public String get_aqhi_station_list(String country_code) {
        String res = null;
        JSONObject json = new JSONObject();
        try {
            json.put("user", "relay-user@relay.example");
            json.put("pwd", "YOUR_RELAY_PASSWORD");
            json.put("method", "get_aqhi_station_list");
            json.put("country_code", country_code);

            res = httpClient.post_Air("/RELAY/ServiceAction", json.toString());

            if (res == null) {
                return res;
            }
            if (res.contains("HTTP Status")) {
                return null;
            }
            if (res.contains("[]")) {
                return null;
            }
            if (res.contains("Internal Server Error")) {
                return null;
            }
            if (res.contains("not found.")) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * After the first request, it retries once per second while the client reports status 3, up to
     * seven more times, for at most eight requests. It returns the last reply received, or null if
     * an exception occurs before the first one.
     */
    public String get_Airs_station_list() {
        String res = null;
        try {
            res = httpClient.get_Airs("/webapi/Data/REWIQA/?$orderby=County&$top=1000&format=json");

            int i = 0;
            while (httpClient.getStatus() == 3 && i < 7) {
                Thread.sleep(1000);
                i++;
                res = httpClient.get_Airs("/webapi/Data/REWIQA/?$orderby=County&$top=1000&format=json");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Posts to the relay path through post3, unlike the station-list calls, and asks for eight
     * named fields for the zip code. Returns the raw reply.
     */
    public String get_aqi_by_zipcode(int zipcode) {
        String res = null;
        JSONObject json = new JSONObject();

        try {
            json.put("user", "relay-user@relay.example");
            json.put("pwd", "YOUR_RELAY_PASSWORD");
            json.put("method", "get_aqi_by_zipcode");
            json.put("zipcode", zipcode);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put("pm10");
            jsonArray.put("pm25");
            jsonArray.put("uv");
            jsonArray.put("temperature");
            jsonArray.put("humidity");
            jsonArray.put("windDirection");
            jsonArray.put("windSpeed");
            jsonArray.put("visibility");
            json.put("field", jsonArray);

            res = httpClient.post3("/RELAY/ServiceAction", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void main(String[] args) {
    }
}
