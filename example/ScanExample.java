import android.content.Context;

import com.welnemex.Variable;
import com.welnemex.bluetooth.AbstractColorInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.ColorScan;
import com.welnemex.stubs.ChromaMinerServer;
import com.welnemex.stubs.SpectroDevice;
import com.welnemex.therma.controllers.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Connects a spectro instrument (the device stand-in) with its module served by the ChromaMiner
 * stand-in, scans twice, calibrates and tries a measurement mode, printing each result.
 * Robolectric is its host: run it with {@code mvn -B test -Dtest=ScanExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    private final List<ColorScan> scans = new ArrayList<>();
    private final ColorInstrument.OnColorCaptureListener onScan = new ColorInstrument.OnColorCaptureListener() {
        @Override
        public void onColorCapture(ColorInstrument instrument, ColorScan scan) {
            scans.add(scan);
        }

        @Override
        public void onSpectrumCapture(ColorInstrument instrument, ColorScan scan) {
            scans.add(scan);
        }
    };
    private boolean done;

    @Test
    public void run() throws Exception {
        try (ChromaMinerServer server = new ChromaMinerServer(ChromaMinerServer.DATA)) {
            Context context = RuntimeEnvironment.getApplication();
            Variable.initialize(new Variable.Configuration(context, server.getUrl()));

            SpectroDevice device = new SpectroDevice("00:11:22:33:44:55", "SP0001", "Spectro", 87, 1200, 0,
                    ChromaMinerServer.tileReading("white", 1f));
            device.queue(ChromaMinerServer.tileReading("green", 0.9f), ChromaMinerServer.tileReading("blue", 1.1f),
                    ChromaMinerServer.tileReading("white", 0.97f), ChromaMinerServer.tileReading("green", 0.97f),
                    ChromaMinerServer.tileReading("blue", 0.97f));

            ColorInstrument[] ready = new ColorInstrument[1];
            AbstractColorInstrument.connect(new BluetoothLeService(context), device.device, new ColorInstrument.DeviceConnectionListener() {
                @Override
                public void onStateChange(int oldState, int newState, Float progress) {
                    if (progress == null || progress == 100f) System.out.println("state " + newState + (progress == null ? "" : ", download complete"));
                }

                @Override
                public void onDeviceReady(ColorInstrument instrument) {
                    ready[0] = instrument;
                }
            }, e -> System.out.println("connection failed: " + e.getMessage()));
            await(() -> ready[0] != null);
            ColorInstrument instrument = ready[0];
            System.out.println("ready: " + instrument.getSerial() + ", calibrated " + instrument.isCalibrated()
                    + ", lifetime scans " + instrument.getScanCounts().getLifetimeScanCount());

            for (int i = 0; i < 2; i++) {
                instrument.requestColorScan(onScan, e -> System.out.println("scan failed: " + e.getMessage()));
                await(() -> scans.size() == 1);
                ColorScan scan = scans.remove(0);
                System.out.println("scan " + (i + 1) + ": Lab " + scan.getAdjustedLabColor().toMap() + ", " + scan.toHex());
                System.out.println("  map " + scan.toMap().keySet());
            }

            for (int i = 0; i < 3; i++) {
                instrument.requestCalibration(onScan, e -> System.out.println("calibration scan failed: " + e.getMessage()));
                int count = i + 1;
                await(() -> scans.size() == count);
            }
            instrument.setCalibrationScans(scans, (inst, success) -> {
                System.out.println("calibration result: " + success);
                done = true;
            }, e -> {
                System.out.println("calibration failed: " + e.getCode() + " " + e.getMessage());
                done = true;
            });
            await(() -> done);
            System.out.println("calibrated: " + instrument.isCalibrated());

            done = false;
            instrument.requestColorScan(ColorInstrument.MeasurementModes.M1, onScan, e -> {
                System.out.println("scan with mode M1: error " + e.getCode() + " " + e.getMessage());
                done = true;
            });
            await(() -> done);
            device.disconnect();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
