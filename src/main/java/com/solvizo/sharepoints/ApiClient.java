/*
 * Talks JSON over HttpURLConnection to a backend whose replies are envelopes holding code, message
 * and data. A reply counts as successful only when code is 0, and then data is returned. get and
 * post return objects, and getArray returns lists. All three go through one request path that
 * turns connection failures, timeouts, empty bodies, non-JSON bodies and nonzero codes into
 * IllegalStateException with a readable message. postMultipart uploads form fields plus one file
 * through its own path. Every call sends the current user id and, once a session token is set, a
 * bearer Authorization header.
 */
package com.solvizo.sharepoints;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private final String baseUrl;
    /**
     * Sent as X-User-Id on every request. Defaults to 1 until setUserId is called.
     */
    private long userId = 1L;
    /**
     * Empty means no Authorization header is sent; setSessionToken turns null into empty.
     */
    private String sessionToken = "";

    public ApiClient(String baseUrl) {
        this.baseUrl = normalize(baseUrl);
    }

    public String baseUrl() { return baseUrl; }

    public void setUserId(long value) { userId = value; }

    public void setSessionToken(String value) { sessionToken = value == null ? "" : value; }

    public String sessionToken() { return sessionToken; }

    /**
     * Returns the envelope's data as an object. Array data is wrapped under a data key, so callers
     * expecting a list should use getArray.
     */
    public JSONObject get(String path) throws Exception {
        return request("GET", path, null);
    }

    /**
     * Yields an empty array when data is an object or missing, instead of failing.
     */
    public JSONArray getArray(String path) throws Exception {
        return requestArray("GET", path, null);
    }

    public JSONObject post(String path, JSONObject payload) throws Exception {
        return request("POST", path, payload);
    }

    /**
     * Builds the whole multipart body in memory first, so its exact length can be declared through
     * fixed-length streaming. The boundary comes from the current time. Uses longer timeouts than
     * the JSON calls (15 s connect, 30 s read). Unlike rawRequest, it does not translate network
     * exceptions, so IOExceptions reach the caller unchanged.
     */
    public JSONObject postMultipart(String path, Map<String, String> fields, String fileField, String filename, String mime, byte[] data) throws Exception {
        String boundary = "----SharePoints" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
            connection.setRequestProperty("X-User-Id", String.valueOf(userId));
            if (sessionToken != null && !sessionToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    writePart(body, boundary, field.getKey(), field.getValue(), null, null);
                }
            }
            // The file part is added only when both the data and the field name are present. A
            // null mime falls back to application/octet-stream.
            if (data != null && fileField != null) {
                writeFilePart(body, boundary, fileField, filename, mime, data);
            }
            // The closing delimiter is the boundary followed by two dashes; without it the server
            // cannot tell where the last part ends.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            byte[] payload = body.toByteArray();
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload);
                stream.flush();
            }
            return parseResponse(connection);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Follows the same envelope rules as rawRequest, with two differences. A body that is not JSON
     * throws the parser's own exception. A data field that is not an object makes it return the
     * whole envelope.
     */
    private JSONObject parseResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = read(stream);
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalStateException(httpError(code, "后端返回空响应"));
        }
        JSONObject body = new JSONObject(text);
        if (body.optInt("code", -1) != 0) {
            String message = body.optString("message", "接口请求失败");
            // Long server messages are cut to 180 characters plus an ellipsis, so a 200-character
            // message becomes 183 characters.
            if (message.length() > 180) message = message.substring(0, 180) + "...";
            throw new IllegalStateException(message);
        }
        return body.optJSONObject("data") == null ? body : body.optJSONObject("data");
    }

    /**
     * The only caller passes null for both trailing arguments, so every field is written as a
     * plain text part. A null value becomes an empty string.
     */
    private void writePart(ByteArrayOutputStream body, String boundary, String name, String value, String ignored, byte[] ignoredData) throws Exception {
        body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        if (ignoredData == null) {
            body.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
            body.write((value == null ? "" : value).getBytes("UTF-8"));
            body.write("\r\n".getBytes("UTF-8"));
        }
    }

    private void writeFilePart(ByteArrayOutputStream body, String boundary, String name, String filename, String mime, byte[] data) throws Exception {
        body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        body.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes("UTF-8"));
        body.write(("Content-Type: " + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n").getBytes("UTF-8"));
        body.write(data);
        body.write("\r\n".getBytes("UTF-8"));
    }

    private JSONObject request(String method, String path, JSONObject payload) throws Exception {
        Object data = rawRequest(method, path, payload);
        if (data instanceof JSONObject) return (JSONObject) data;
        // Array data is wrapped under a data key so the method can still return a JSONObject.
        if (data instanceof JSONArray) return new JSONObject().put("data", data);
        return new JSONObject();
    }

    private JSONArray requestArray(String method, String path, JSONObject payload) throws Exception {
        Object data = rawRequest(method, path, payload);
        return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
    }

    /**
     * Sends the JSON payload if there is one, then returns the envelope's data, or an empty object
     * when data is absent.
     */
    private Object rawRequest(String method, String path, JSONObject payload) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
            connection.setRequestProperty("X-User-Id", String.valueOf(userId));
            if (sessionToken != null && !sessionToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            // setDoOutput is set only when a payload exists, because on HttpURLConnection it would
            // turn a GET into a POST.
            if (payload != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes("UTF-8"));
                    output.flush();
                }
            }
            int code = connection.getResponseCode();
            // Error responses are read from the error stream, so the server's JSON message can
            // still surface for 4xx and 5xx codes.
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(stream);
            // A null error stream reads as {}, which passes this check and fails later with code
            // -1 and the default message.
            if (text == null || text.trim().isEmpty()) {
                throw new IllegalStateException(httpError(code, "后端返回空响应"));
            }
            JSONObject body;
            try {
                body = new JSONObject(text);
            } catch (Exception ignored) {
                // A non-JSON body, such as an HTML error page, becomes the error text with the
                // HTTP status in front.
                throw new IllegalStateException(httpError(code, text));
            }
            if (body.optInt("code", -1) != 0) {
                String message = body.optString("message", "接口请求失败");
                if (message.length() > 180) message = message.substring(0, 180) + "...";
                throw new IllegalStateException(message);
            }
            Object data = body.opt("data");
            if (data == null) return new JSONObject();
            return data;
        } catch (ConnectException | UnknownHostException e) {
            throw new IllegalStateException("无法连接后端 " + baseUrl + "，请确认服务已启动且地址正确", e);
        } catch (SocketTimeoutException e) {
            throw new IllegalStateException("连接后端超时，请检查网络或服务器地址 " + baseUrl, e);
        } catch (IOException e) {
            throw new IllegalStateException("网络请求失败：" + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * getResponseCode returns -1 when no valid status could be read, and then the message is shown
     * without an HTTP prefix.
     */
    private static String httpError(int code, String rawMessage) {
        if (code <= 0) return rawMessage;
        return "HTTP " + code + "：" + rawMessage;
    }

    /**
     * Strips every trailing slash so that paths starting with / join without a double slash. A
     * null value gives an empty base.
     */
    private static String normalize(String value) {
        String text = value == null ? "" : value.trim();
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * Lines are joined without newline characters, which JSON parsing tolerates.
     */
    private String read(InputStream input) throws Exception {
        if (input == null) return "{}";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        reader.close();
        return builder.toString();
    }
}
