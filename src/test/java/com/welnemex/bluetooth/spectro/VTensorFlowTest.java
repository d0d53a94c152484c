/*
 * Checks how VTensorFlow.runInference chains models and where the flags apply the correction or
 * stop the chain. Two graphs are written into the models dir: first computes in*2 and second
 * computes in-1. The expected values show that the correction, which adds 10, runs after the first
 * model and before the second.
 */
package com.welnemex.bluetooth.spectro;

import static com.welnemex.bluetooth.SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION;
import static com.welnemex.bluetooth.SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION;
import static com.welnemex.bluetooth.SpectroColorInstrument.FLAG_LED_CORRECTION;
import static org.junit.Assert.assertArrayEquals;

import com.google.gson.JsonParser;
import com.welnemex.SdkTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.tensorflow.Graph;
import org.tensorflow.op.Ops;
import org.tensorflow.types.TFloat32;

public class VTensorFlowTest extends SdkTest {
    @Test
    public void flagsPickWhereTheChainStopsAndWhetherItIsCorrected() throws Exception {
        File dir = VTensorFlow.getModelsDir(context, "T1");
        // Creates the directory so the model files can be written into it.
        dir.mkdirs();
        writeModel(new File(dir, "first.pb"), 0, 2);
        writeModel(new File(dir, "second.pb"), 1, 1);
        List<VTensorFlow.ModelInfo> models = Arrays.asList(model("first.pb"), model("second.pb"));
        Consumer<float[]> plusTen = values -> {
            for (int i = 0; i < values.length; i++) values[i] += 10;
        };
        float[] sense = {1, 2};
        // Exit before correction: only the first model ran, turning {1,2} into {2,4}.
        assertArrayEquals(new float[]{2, 4}, run(models, sense, plusTen, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION | FLAG_LED_CORRECTION), 1e-6f);
        // Exit after correction: {2,4} plus 10 gives {12,14}, and the second model doesn't run.
        assertArrayEquals(new float[]{12, 14}, run(models, sense, plusTen, FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION), 1e-6f);
        // Full chain: {2,4} is corrected to {12,14}, then minus 1 gives {11,13}.
        assertArrayEquals(new float[]{11, 13}, run(models, sense, plusTen, FLAG_LED_CORRECTION), 1e-6f);
        // Without the correction flag the correction is skipped, so {2,4} minus 1 gives {1,3}.
        assertArrayEquals(new float[]{1, 3}, run(models, sense, plusTen, 0), 1e-6f);
        // The caller's input array stays unchanged after all four runs.
        assertArrayEquals(new float[]{1, 2}, sense, 0);
    }

    private float[] run(List<VTensorFlow.ModelInfo> models, float[] sense, Consumer<float[]> correction, long flags) {
        return VTensorFlow.runInference(context, "T1", models, sense, correction, flags);
    }

    private static VTensorFlow.ModelInfo model(String file) {
        // Names the graph's input and output nodes, matching the names that writeModel gives them.
        return new VTensorFlow.ModelInfo(file, JsonParser.parseString("{input: 'in', output: 'out'}").getAsJsonObject());
    }

    /** A graph computing out = (in - offset) * scale. */
    private static void writeModel(File file, float offset, float scale) throws Exception {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            // The placeholder is named in and the product out, so ModelInfo's names find them.
            tf.withName("out").math.mul(tf.math.sub(tf.withName("in").placeholder(TFloat32.class), tf.constant(offset)), tf.constant(scale));
            // Saves the serialized GraphDef as the model file.
            Files.write(file.toPath(), graph.toGraphDef().toByteArray());
        }
    }
}
