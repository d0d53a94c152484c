/*
 * Fetches and caches per-serial module records and batch alignments in the device Realm, using
 * ChromaMinerService for network calls and VTensorFlow for calibration model files. It also parses
 * measurement modes from batch strings. getChromaModuleInfo prefers the stored record and
 * refreshes its alignment. Without a stored record it downloads the device and its alignment, and
 * it tolerates a failed alignment download only when an alignment for that batch is already
 * stored. downloadSpectroInfo downloads the model archive when no record exists or the server copy
 * is newer, then rebuilds the record from the archive's info.json. The public entry points do
 * their blocking work inside supplyAsync futures.
 */
package com.welnemex.bluetooth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorScan;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileException;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import okhttp3.Headers;

public class ColorScanUtility {

    public interface OnReCalculationCompleteListener {
        void onRecalculationComplete(ColorScan colorScan);
    }


    public static CompletableFuture<ChromaModuleInfo> getChromaModuleInfo(final String serialNumber) {
        return CompletableFuture.supplyAsync(() -> {
            final RealmConfiguration configuration = RealmManager.newDeviceConfiguration();
            ChromaModuleInfo info = null;

            // A locally stored module is returned even when refreshing its alignment fails.
            try (Realm realm = Realm.getInstance(configuration)) {
                info = realm.where(ChromaModuleInfo.class)
                        .equalTo("serialNumber", serialNumber).findFirst();
                if (info != null) {
                    // copyFromRealm detaches the record so it can still be returned after the
                    // Realm closes.
                    info = realm.copyFromRealm(info);
                    Alignment alignment = ChromaMinerService.downloadAlignment(info.getBatch());
                    realm.executeTransaction(r -> r.insertOrUpdate(alignment));
                }
            } catch (VariableException e) {
                e.printStackTrace();
            } finally {
                if (info != null) return info;
            }

            // This point is reached only when no record is stored; a failed device download fails
            // the future with a CompletionException.
            try {
                info = ChromaMinerService.downloadChromaDevice(serialNumber);
            } catch (VariableException e) {
                e.printStackTrace();
                throw new CompletionException(e);
            }

            try (Realm realm = Realm.getInstance(configuration)) {
                // An effectively final copy is needed because the transaction lambda cannot
                // capture the reassigned info.
                ChromaModuleInfo finalInfo = info;
                Alignment alignment = ChromaMinerService.downloadAlignment(info.getBatch());

                // The record and its alignment are written in one transaction, so neither is
                // stored without the other.
                realm.executeTransaction(r -> {
                    r.insertOrUpdate(finalInfo);
                    r.insertOrUpdate(alignment);
                });
            } catch (VariableException e) {
                e.printStackTrace();
                // After a failed alignment download the new record is not stored, but it is still
                // returned when an alignment for its batch already exists; otherwise the future
                // fails.
                try (Realm realm = Realm.getInstance(configuration)) {
                    Alignment alignment = realm.where(Alignment.class).equalTo("batch", info.getBatch()).findFirst();
                    if (alignment == null) throw new CompletionException(e);
                }
            }
            return info;
        });
    }

    public static CompletableFuture<ChromaModuleInfo> downloadSpectroInfoAsync(final Context context, final String serialNumber, final ProgressListener listener) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return downloadSpectroInfo(context, serialNumber, listener);
            } catch (VariableException e) {
                // The checked exception is wrapped so it can leave the lambda, and supplyAsync
                // then completes the future exceptionally.
                throw new RuntimeException(e);
            }
        });
    }

    static ChromaModuleInfo downloadSpectroInfo(Context context, String serialNumber, ProgressListener listener) throws VariableException {
        ChromaModuleInfo existingInfo = null;
        boolean shouldDownloadEntity = true;

        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            existingInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serialNumber).findFirst();
            if (existingInfo != null) {
                existingInfo = realm.copyFromRealm(existingInfo);
                Headers headers = ChromaMinerService.getSpectroFileInfo(serialNumber);
                // For example, a Last-Modified value 1000 ms later than the stored lastUpdatedAt
                // triggers a download, while an equal or older one keeps the record. A null
                // headers result also keeps it, and any exception here leaves shouldDownloadEntity
                // true.
                shouldDownloadEntity = headers != null
                        && headers.getDate("Last-Modified").getTime() > existingInfo.getLastUpdatedAt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!shouldDownloadEntity) return existingInfo;

        try {
            VTensorFlow.download(context, serialNumber, percent -> {
                if (listener != null) {
                    listener.onProgress(percent);
                }
            });
        } catch (IOException e) {
            // Specific archive errors are mapped only when no record is stored: missing content
            // becomes a CalibrationException, and decompression or download errors become
            // NetworkException 9014. Every other case, including any failure while a record
            // exists, becomes VariableException -1.
            if (existingInfo == null) {
                if (ZipFileException.MISSING_CONTENT.equals(e)) {
                    throw new CalibrationException(serialNumber);
                } else if (ZipFileException.DECOMPRESSION_ERROR.equals(e) || ZipFileException.DOWNLOAD_ERROR.equals(e)) {
                    throw new NetworkException(9014, "failed to fetch calibration", e);
                }
            }
            throw new VariableException(-1, "Unknown Error");
        }

        // info.json is read from the serial's model directory, and a read or parse failure is
        // reported as NetworkException 9004.
        final File infoFile = new File(VTensorFlow.getModelsDir(context, serialNumber), "info.json");
        JsonObject spectroInfo = null;
        try (FileReader reader = new FileReader(infoFile)) {
            spectroInfo = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new NetworkException(9004, "failure to parse json info", e);
        }

        final RealmConfiguration configuration = RealmManager.newDeviceConfiguration();
        if (existingInfo == null) existingInfo = new ChromaModuleInfo();

        existingInfo.setData(spectroInfo.toString().getBytes());
        existingInfo.setSerialNumber(serialNumber);
        // lastUpdatedAt takes the device clock, so the next freshness check compares the server's
        // Last-Modified against this moment.
        existingInfo.setLastUpdatedAt(new Date().getTime());
        // Batch and model are overwritten only when the JSON has them; otherwise the stored values
        // remain, and a new record leaves them unset.
        if (spectroInfo.has("batch")) existingInfo.setBatch(spectroInfo.get("batch").getAsString());
        if (spectroInfo.has("model")) existingInfo.setModel(spectroInfo.get("model").getAsString());

        try (Realm realm = Realm.getInstance(configuration)) {
            ChromaModuleInfo finalInfo = existingInfo;
            realm.executeTransaction(r -> r.insertOrUpdate(finalInfo));
        }
        return existingInfo;
    }

    public static ColorInstrument.MeasurementModes extractMeasurementMode(String model, String batch) {
        // batch must be non-null and model is not used. For example, "ABC$$X" yields valueOf("X"),
        // which throws IllegalArgumentException when X is not a constant name.
        if (!batch.contains("$$")) return null;
        return ColorInstrument.MeasurementModes.valueOf(batch.substring(batch.indexOf("$$") + 2));
    }

    @Deprecated
    public static void recompute(
            final String serial,
            final String batch,
            final double[] values,
            OnReCalculationCompleteListener listener, OnErrorListener errorListener) {
    }
}
