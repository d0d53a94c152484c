/*
 * Talks to the ChromaMiner server over one shared OkHttp client. Every path is appended to the
 * configured base URL, and GET responses are parsed by Gson into the Realm classes by field name.
 * A HEAD request reports the spectro zip's headers without fetching its body.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.welnemex.Variable;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The ChromaMiner server, at the base URL of {@link Variable.Configuration}.
 */
class ChromaMinerService {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    static ChromaModuleInfo downloadChromaDevice(String serialNumber) throws VariableException {
        return download("devices/" + serialNumber, ChromaModuleInfo.class);
    }

    static Alignment downloadAlignment(String batch) throws VariableException {
        return download("alignments/" + batch, Alignment.class);
    }

    /**
     * @return the headers of the module's spectro zip, or null when they cannot be had
     */
    static Headers getSpectroFileInfo(String serialNumber) {
        Request request = new Request.Builder().url(url("spectro/" + serialNumber + ".zip")).head().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // Non-2xx answers and I/O failures both give null, so callers cannot tell them apart.
            return response.isSuccessful() ? response.headers() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Needs Variable.initialize first. The path is appended directly, so the base URL must end in
     * "/" for "devices/SP0001" to land under it.
     */
    static String url(String path) {
        return Variable.instance().getConfiguration().getServerUrl() + path;
    }

    private static <T> T download(String path, Class<T> type) throws VariableException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url(path)).build()).execute()) {
            if (!response.isSuccessful()) {
                // The HTTP status goes into the exception; the I/O failure path below uses -1
                // instead.
                throw new NetworkException(response.code(), "failed to download " + path, null);
            }
            return new Gson().fromJson(response.body().charStream(), type);
        } catch (IOException e) {
            throw new NetworkException(-1, "failed to download " + path, e);
        }
    }
}
