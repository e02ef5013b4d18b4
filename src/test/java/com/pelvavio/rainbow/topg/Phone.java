/*
 * Acts as a second user's device against the stub server on localhost. The constructor signs up
 * and saves a profile, and post or postPhoto then send further API calls as that user. Both
 * methods build a request body and hand it to send, which posts it to /ms1/{api} and parses the
 * reply as JSON. The ids returned at sign-up is what later calls pass to identify this phone.
 */
package com.pelvavio.rainbow.topg;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import stubserver.StubServer;

/** Another user's phone, played by plain calls to the stand-in server, as that phone's app would make them. */
public class Phone {
    public final String appUuid = UUID.randomUUID().toString();
    /**
     * The first 16 characters of a random UUID: eight hex digits, a hyphen, four more, another
     * hyphen and two more.
     */
    public final String deviceId = UUID.randomUUID().toString().substring(0, 16);
    public final int ids;

    /** A new user: signed up with createUser.json, with a profile saved for the given country. */
    public Phone(String countryCode) throws Exception {
        // createUser must come first, because its result.ids is needed by saveProfile and by every
        // later call. A reply without result or ids throws JSONException.
        ids = post("createUser.json", "app_uuid", appUuid, "market", "google", "device_id", deviceId,
                "use_cer_ser_tm", true).getJSONObject("result").getInt("ids");
        post("saveProfile.json", "ids", ids, "country_code", countryCode, "age", 25, "local", "Seoul",
                "fav_type", "ALL", "market", "google");
    }

    /** POST /ms1/{api} with form fields given as name, value, name, value, ... */
    public JSONObject post(String api, Object... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields must come in name/value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. Values go through String.valueOf and then URL encoding,
        // so post(api, "a", 1, "b", "c d") sends a=1&b=c+d. Names are appended as given.
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        return send(api, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
    }

    /** POST /ms1/{api} as multipart, as the apps upload a photo: the fields as text parts, then the JPEG as the file part attach_img. */
    public static JSONObject postPhoto(String api, byte[] jpeg, Object... fields) throws Exception {
        // The boundary only has to differ from the content of the parts, so the current nanosecond
        // count is used.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attach_img\"; filename=\"p.jpg\"\r\n\r\n").getBytes("UTF-8"));
        body.write(jpeg);
        // The leading CRLF ends the JPEG part, and the trailing -- marks the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return send(api, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private static JSONObject send(String api, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + StubServer.HTTP_PORT + "/ms1/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        // getInputStream throws IOException for an error status, so a failed call fails the caller
        // rather than returning JSON.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
