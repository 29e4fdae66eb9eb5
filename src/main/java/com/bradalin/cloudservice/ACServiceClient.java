package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.util.Base64;

import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.utils.PreferencesUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * Calls one method of a cloud service over HTTP:
 * POST {router}/{service}/v{version}/{method}, body = the message's fields as a JSON object,
 * headers X-Context (the message's context, if any) and, for a logged-in user on a signed call,
 * X-User-Id, X-Timestamp, X-Timeout, X-Nonce, X-Signature (see ACSignature).
 * A request's stream payload, if any, goes in the body as "payload" (Base64).
 * 200: the body is a JSON object; it becomes the reply ACMsg (objects to ACObject, arrays to
 * ArrayList), whose getPayload() is the body itself. Any other status: the body is
 * {"errorCode":n,"error":"..."} and the call fails with ACException(n, error).
 * The reply goes to the listener, a failure to callback.error, both on the main thread.
 */
class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {

    /**
     * Applies separately to connecting and to each read, so one call can take longer than ten
     * seconds in all.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String service;
    private final int version;
    private final String routerAddr;
    private final ACMsg msg;
    private final BaseCallback callback;
    private final ACMsgListener listener;
    /**
     * Set only by doInBackground. onPostExecute checks it first, so a failure never reaches the
     * listener.
     */
    private ACException error;

    ACServiceClient(String service, int version, String routerAddr, ACMsg msg, BaseCallback callback, ACMsgListener listener) {
        this.service = service;
        this.version = version;
        this.routerAddr = routerAddr;
        this.msg = msg;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Only ACException is caught here, because send turns I/O and runtime failures into one.
     */
    @Override
    protected ACMsg doInBackground(Void... params) {
        try {
            return send();
        } catch (ACException e) {
            error = e;
            return null;
        }
    }

    /**
     * Runs on the main thread and calls exactly one of callback.error and listener.finish.
     */
    @Override
    protected void onPostExecute(ACMsg reply) {
        if (error != null) {
            callback.error(error);
        } else {
            listener.finish(reply);
        }
    }

    /**
     * The call itself, on the calling thread.
     */
    ACMsg send() throws ACException {
        // Declared outside the try so the finally block can disconnect it whichever step fails.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(routerAddr + "/" + service + "/v" + version + "/" + msg.getName()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (msg.getContext() != null) {
                connection.setRequestProperty("X-Context", msg.getContext());
            }
            // Same preference key that ACHelper signs with. 0 means no user is logged in.
            long userId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0);
            // A call with an ACContext goes unsigned even when a user is logged in.
            if (msg.getACContext() == null && userId > 0) {
                ACSignature signature = new ACHelper().genSignature();
                connection.setRequestProperty("X-User-Id", String.valueOf(userId));
                connection.setRequestProperty("X-Timestamp", String.valueOf(signature.getTimestamp()));
                connection.setRequestProperty("X-Timeout", String.valueOf(signature.getTimeout()));
                connection.setRequestProperty("X-Nonce", signature.getNonce());
                connection.setRequestProperty("X-Signature", signature.getSignature());
            }
            // msg.toString() must be a JSON object text. Anything else throws and ends as
            // INTERNAL_ERROR.
            JsonObject body = JsonParser.parseString(msg.toString()).getAsJsonObject();
            if (msg.getPayload() != null) {
                // NO_WRAP keeps the Base64 free of line breaks. This replaces any field named
                // payload that came from the message.
                body.addProperty("payload", Base64.encodeToString(msg.getPayload(), Base64.NO_WRAP));
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            int status = connection.getResponseCode();
            // Non-200 bodies are read from the error stream. When there is none it is null, and
            // the resulting failure ends as INTERNAL_ERROR.
            byte[] bytes = readAll(status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
            JsonObject object = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ACException(object.get("errorCode").getAsInt(), object.get("error").getAsString());
            }
            ACMsg reply = new ACMsg();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                reply.put(entry.getKey(), fromJson(entry.getValue()));
            }
            // The payload is the whole raw response body, not one field of it.
            reply.setPayload(bytes);
            return reply;
        } catch (SocketTimeoutException e) {
            // Must stay before the IOException branch, since SocketTimeoutException is an
            // IOException.
            throw new ACException(ACException.TIMEOUT, e);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers malformed JSON, a body that is not an object, and a missing
            // errorCode or error.
            throw new ACException(ACException.INTERNAL_ERROR, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream, then closes it. in must not be null.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * JSON to the values an ACObject holds: ACObject, ArrayList, String, Boolean, Long for whole
     * numbers, Double for others, null.
     */
    private static Object fromJson(JsonElement element) {
        if (element.isJsonObject()) {
            ACObject object = new ACObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return object;
        } else if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        } else if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        }
        // The type is chosen from the number's text: 3 gives Long 3, while 3.0 or 1e3 gives
        // Double.
        String number = primitive.getAsString();
        if (number.contains(".") || number.contains("e") || number.contains("E")) {
            return primitive.getAsDouble();
        }
        return primitive.getAsLong();
    }
}
