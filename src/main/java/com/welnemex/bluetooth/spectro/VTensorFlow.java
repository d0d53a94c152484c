/*
 * Fetches a module's model archive and runs its TensorFlow graphs. download streams the zip named
 * after the serial into the spectro folder under the app's files directory, reporting percent
 * progress. It then unpacks every entry into a folder of the same serial and deletes the zip.
 * runInference reads each listed model from that folder and chains them, each output feeding the
 * next. run builds a fresh graph and session per model and closes both afterwards.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;

import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.SpectroColorInstrument;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

public class VTensorFlow {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * A model file of the module and its "ann_structure" entry, which names the graph's "input"
     * and "output" operations.
     */
    public static class ModelInfo {
        final String fileName;
        final JsonObject structure;

        public ModelInfo(String fileName, JsonObject structure) {
            this.fileName = fileName;
            this.structure = structure;
        }
    }

    public static File getModelsDir(Context context, String serial) {
        // For serial SP0001 this is <files dir>/spectro/SP0001; the zip is written beside it as
        // spectro/SP0001.zip.
        return new File(context.getFilesDir(), "spectro/" + serial);
    }

    /**
     * Downloads the module's zip and unzips it into {@link #getModelsDir}.
     *
     * @throws ZipFileException DOWNLOAD_ERROR, DECOMPRESSION_ERROR, or MISSING_CONTENT (no info.json)
     */
    public static void download(Context context, String serial, ProgressListener listener) throws IOException {
        File dir = getModelsDir(context, serial);
        File zip = new File(dir.getParentFile(), serial + ".zip");
        // Also creates the parent spectro folder, which the zip's FileOutputStream needs.
        dir.mkdirs();
        Request request = new Request.Builder().url(Variable.instance().getConfiguration().getServerUrl() + "spectro/" + serial + ".zip").build();
        try (Response response = CLIENT.newCall(request).execute();
             InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(zip)) {
            // A failed status becomes an IOException, so the catch below reports it as
            // DOWNLOAD_ERROR like any other transfer failure.
            if (!response.isSuccessful()) throw new IOException(response.message());
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported at all.
            long length = response.body().contentLength();
            byte[] buffer = new byte[8192];
            long read = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                read += n;
                // Percent of bytes written: 4096 of 16384 gives 25.0.
                if (length > 0) listener.onProgress(100f * read / length);
            }
        } catch (IOException e) {
            throw ZipFileException.DOWNLOAD_ERROR;
        }
        try (ZipFile file = new ZipFile(zip)) {
            // Checked before extracting, so an archive without info.json writes nothing into the
            // folder.
            if (file.getEntry("info.json") == null) throw ZipFileException.MISSING_CONTENT;
            for (ZipEntry entry : Collections.list(file.entries())) {
                // Entry names become paths inside the folder, and REPLACE_EXISTING overwrites
                // files left from an earlier download.
                Files.copy(file.getInputStream(entry), new File(dir, entry.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (ZipException e) {
            throw ZipFileException.DECOMPRESSION_ERROR;
        } finally {
            // The zip is deleted whether extraction succeeded or not; the extracted files stay.
            zip.delete();
        }
    }

    /**
     * Runs the models in order on a [1, n] tensor. The first turns sense values into a spectrum;
     * FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION returns it as it is, FLAG_LED_CORRECTION applies
     * ledCorrection to it, FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION returns it corrected, and
     * otherwise it goes through the remaining models.
     */
    public static float[] runInference(Context context, String serial, List<ModelInfo> models, float[] senseValues, Consumer<float[]> ledCorrection, long flags) {
        File dir = getModelsDir(context, serial);
        // With an empty model list, the input array itself is returned.
        float[] values = senseValues;
        for (int i = 0; i < models.size(); i++) {
            values = run(new File(dir, models.get(i).fileName), models.get(i).structure, values);
            // Flags only act after the first model; later models just pass their output on. With
            // three models and only FLAG_LED_CORRECTION set, the order is model 0, then the
            // correction, then models 1 and 2.
            if (i > 0) continue;
            if ((flags & SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) != 0) return values;
            // The correction works in place on the array, since the Consumer returns nothing.
            if ((flags & SpectroColorInstrument.FLAG_LED_CORRECTION) != 0 && ledCorrection != null) {
                ledCorrection.accept(values);
            }
            if ((flags & SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION) != 0) return values;
        }
        return values;
    }

    private static float[] run(File model, JsonObject structure, float[] input) {
        try (Graph graph = new Graph(); Session session = new Session(graph);
             TFloat32 tensor = TFloat32.tensorOf(Shape.of(1, input.length), DataBuffers.of(input))) {
            graph.importGraphDef(GraphDef.parseFrom(Files.readAllBytes(model.toPath())));
            try (Result result = session.runner()
                    .feed(structure.get("input").getAsString(), tensor)
                    .fetch(structure.get("output").getAsString()).run()) {
                TFloat32 output = (TFloat32) result.get(0);
                // The result length is the output's second dimension, so a [1, m] output yields m
                // floats.
                float[] values = new float[(int) output.shape().size(1)];
                output.copyTo(DataBuffers.of(values, false, false));
                return values;
            }
        } catch (IOException e) {
            // Read failures become unchecked, which is why runInference declares no exception.
            throw new IllegalStateException("cannot read model " + model, e);
        }
    }
}
