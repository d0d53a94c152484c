/*
 * Connects to, scans with and calibrates a spectral color instrument over Bluetooth LE, turning
 * raw sense values into spectra. Initialization downloads module info, then reads scan counts and,
 * when needed, calibration sense values from the device before reporting it ready. A scan starts
 * with a write to the scan characteristic; the reading comes back as a SpectralScanEvent, becomes
 * a ColorScan through the stored module record and a TensorFlow model inference, and goes to the
 * single pending listener pair, which every terminal event clears. Calibration checks white, green
 * and blue tile scans against reference spectra in DeltaE2000, then writes the white scan back to
 * the device.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectralColorScanIMPL;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Matrix;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiFunction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroColorInstrument extends AbstractColorInstrument {
    /**
     * Bit flags passed through to VTensorFlow.runInference and combined with |. Within this class
     * only FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION is tested: when set, computeSpectrum does not
     * load the module's stored correction factors.
     */
    public static int FLAG_LED_CORRECTION = 4;
    public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION = 8;
    public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION = 16;

    private static void log(String msg) {
        Log.d("Variable-SDK", msg);
    }

    private static final boolean VERBOSE = true;

    /**
     * Listener pair for the one capture in flight. A new requestColorScan overwrites any earlier
     * pair, and both are set to null after a result, a scan error, a creation error or any
     * connection state event.
     */
    protected OnColorCaptureListener mOnColorCaptureEventListener;
    protected OnErrorListener mOnColorCaptureErrorListener;

    /**
     * Stays null until init reads counts from firmware that exposes the scan-count characteristic,
     * so legacy modules never report as calibrated and their scans carry a count of -1.
     */
    private ScanCount scanCounts;

    SpectroColorInstrument(BluetoothDevice peripheral, BluetoothLeService service) {
        super(peripheral, service);
    }

    /**
     * Runs as two chained stages on the future's threads, so the blocking characteristic reads and
     * sleeps below never run on the caller's thread. Success or failure of both stages is reported
     * once, through ThreadMarshaller, in the last handle.
     */
    @Override
    void init(String serial, DeviceConnectionListener onDeviceConnected, OnErrorListener onError) {
        // Download progress is forwarded to the connection listener as it arrives, before any
        // device reads happen.
        ColorScanUtility.downloadSpectroInfoAsync(Variable.instance().getConfiguration().getApplicationContext(), serial, (progress) -> {
            ThreadMarshaller.dispatch(() -> onDeviceConnected.onStateChange(5, 5, progress));
        })
                .handle((moduleInfo, ex) -> {
                    if (ex != null) {
                        // The download failure is unwrapped two causes deep; the second handle
                        // below unwraps the same way and reports a VariableException root.
                        throw new RuntimeException(ex.getCause().getCause());
                    }
                    log("-> fetching info.json from file");
                    JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(moduleInfo);
                    // Module info without a white reference spectrum skips every device read,
                    // leaving scanCounts null.
                    if (SpectroInfo.parseVerification(spectroInfo, "white_spectrum") == null) {
                        Log.w("Variable-SDK", "legacy spectro. remote content");
                    } else {
                        log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
                        BlueGeckoController controller = mService.requireBle(getPeripheral());
                        // A controller lacking the scan-count characteristic is treated as legacy
                        // firmware; initialization still succeeds.
                        if (!controller.has("baf9126c-68d0-413a-884f-d1da34bee3fc")) {
                            Log.w("Variable-SDK", "legacy spectro. firmware");
                        } else {
                            log("---> fetching SPECTRO_SCAN_COUNTS");
                            long t1 = System.currentTimeMillis();
                            // retry until the device answers, five times at most
                            byte[] data = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5000);
                            // Each attempt waits up to 5000 ms, then pauses 1 s. After five
                            // attempts without data, initialization fails as not connected.
                            for (int attempt = 1; data == null && attempt < 5; attempt++) {
                                SystemClock.sleep(1000);
                                data = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5000);
                            }
                            if (data == null) throw new RuntimeException(new VariableException(9900, "device not connected"));
                            SpectroScanCountEvent scansEvent = new SpectroScanCountEvent(getPeripheral(), data);
                            log("result: " + (System.currentTimeMillis() - t1) + " data: " + Arrays.toString(data));
                            // Cached in memory so isCalibrated can answer without a Bluetooth
                            // round trip; onEvent(SpectralScanEvent) keeps the lifetime count
                            // moving between reads.
                            scanCounts = new ScanCount(scansEvent.getLifetimeScanCount(), scansEvent.getLastCalibratedScanCount());
                            // The return value decides whether the device's calibration sense
                            // values must be fetched and stored alongside the counts.
                            boolean requiresCalibrationValues = SpectroInfo.storeSpectroScanCounts(moduleInfo, scansEvent, data);
                            log("----> requires CalibrationSenseValuesFetch: " + requiresCalibrationValues);
                            if (requiresCalibrationValues) {
                                log("-----> fetching calibration sense values from device");
                                data = controller.get("5357adb6-c11c-4c19-8bc0-a7c146003e5a", 8000);
                                log("------> storing calibration sense values");
                                CalibrationSenseValueEvent senseEvent = new CalibrationSenseValueEvent(getPeripheral(), data);
                                SpectroInfo.storeSpectroCalibrationSense(moduleInfo,spectroInfo, senseEvent.getSenseValues());
                            }
                            log("-------> COMPLETE");
                        }
                    }
                    return moduleInfo;
                })
                .handle((c, ex) -> {
                    // Both outcomes go through ThreadMarshaller, so the error and ready callbacks
                    // reach the listener the same way regardless of which future thread finished.
                    ThreadMarshaller.dispatch(() -> {
                        if (ex != null) {
                            Log.e("Variable-SDK", "error in initialization of device", ex);
                            onError.onError(toVariableException(ex));
                        } else {
                            log("--------> FINISHED CONNECTION SUCCESS");
                            onDeviceConnected.onStateChange(5, 6, null);
                            onDeviceConnected.onDeviceReady(SpectroColorInstrument.this);
                        }
                    });
                    return null;
                });
    }

    /**
     * Calibration scans are ordinary captures; the caller collects white, green and blue results
     * this way and then passes them to setCalibrationScans.
     */
    @Override
    public void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        requestColorScan(onColorCaptureListener, onErrorListener);
    }

    @Override
    public boolean isCalibrated() {
        // Example: lifetime 5200 and last calibration 4300 give 900, so the module counts as
        // calibrated; at lifetime 5301 the gap is 1001 and it no longer does.
        if (scanCounts == null) return false;
        return scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount() <= 1000;
    }

    @Override
    public ScanCount getScanCounts() {
        return scanCounts;
    }

    @Override
    public void requestColorScan(MeasurementModes type, OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        // No measurement mode is supported, so this overload never starts a scan and only reports
        // INCOMPATIBLE_MODE when a listener is given.
        if (onErrorListener != null)
            ThreadMarshaller.dispatch(() -> onErrorListener.onError(VariableException.INCOMPATIBLE_MODE));
    }

    @Override
    public void requestColorScan(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        this.mOnColorCaptureEventListener = onColorCaptureListener;
        this.mOnColorCaptureErrorListener = onErrorListener;
        // The scan write is sent only after the battery request answers, so a battery failure
        // means no scan is started.
        requestBattery((inst, lvl, perc) -> {
            // the result arrives as a SpectralScanEvent
            mService.writeCharacteristic(getPeripheral(), BlueGeckoController.SCAN, " ");
        });
    }

    /**
     * NOTE: when calibrating Spectro modules, the scans MUST be in the following sequence
     * white tile, green tile, blue tile
     *
     * @param scans              3 scans,  white , then green, then blue. if first scans.size() < getCalibrationScanCount() throws RuntimeException
     * @param calibrationHandler an event on calibration complete
     * @param onError            an error to handler if one occurs
     * @param <T>                a type of ColorScan.
     */
    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener calibrationHandler, OnErrorListener<VariableException> onError) {
        // Checked on the caller's thread before any async work, so a short collection throws
        // directly instead of reaching onError.
        if (scans.size() < getCalibrationScanCount())
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getCalibrationScanCount(), scans.size()));
        CompletableFuture.supplyAsync(() -> {
            try {
                return validateAndCalibrate(scans);
            } catch (VariableException e) {
                throw new RuntimeException(e);
            }
        }).handle(new BiFunction<Boolean, Throwable, Void>() {
            @Override
            public Void apply(Boolean success, Throwable throwable) {
                ThreadMarshaller.dispatch(() -> {
                    if (throwable != null) {
                        // A VariableException reaches here wrapped twice: in the
                        // RuntimeException thrown above and in the future's completion wrapper,
                        // hence two getCause() calls.
                        onError.onError(toVariableException(throwable));
                    } else {
                        calibrationHandler.onCalibrationResult(SpectroColorInstrument.this, success);
                    }
                });
                return null;
            }
        });
    }

    /**
     * this checks up to 3 scans against tile values previously known for this module and writes the white scan
     * to the device as calibration sense values
     *
     * @param scans a set of 3 scans
     * @param <T>   the type of ColorScan
     * @return true if calibration was successfully set on the device, otherwise throws a calibration exception
     */
    private <T extends ColorScan> boolean validateAndCalibrate(Collection<T> scans) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo moduleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            JsonObject spectroInfoJson = SpectroInfo.parseSpectroInfo(moduleInfo);
            Illuminants illuminants = Illuminants.D65;
            Observer observer = Observer.TEN_DEGREE;
            Iterator<T> it = scans.iterator();
            // The first scan is always taken as white. Its spectrum is computed with
            // FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION, so the module's stored correction factors
            // are not applied to it.
            T whiteScan = it.next();
            float[] whiteRawColor = Matrix.copyF(whiteScan.getRawColor());
            ColorScan whiteScanAdj = createColorScan(whiteRawColor, null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
            LabColor whiteLab = whiteScanAdj.getAdjustedLabColor(illuminants, observer);
            SpectralCurve whiteSpectrumJson = SpectroInfo.parseVerification(spectroInfoJson, "white_spectrum");
            LabColor groundTruthWhite = whiteSpectrumJson.toLab(illuminants, observer);
            double tolerance = SpectroInfo.getTolerance(spectroInfoJson, "white_tile_tolerance", 6.0);
            // A DeltaE2000 above the tolerance fails the whole calibration before anything is
            // written to the device; the tolerance falls back to 6.0 when the module info has
            // none.
            if (groundTruthWhite.compare(ColorDelta.Types.DeltaE2000, whiteLab) > tolerance) {
                throw new VariableException(9009, "failed white tile tolerance");
            }
            double[] whiteGroundTruth = computeSpectrum(whiteRawColor, null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
            double[] spectrumWhite = whiteSpectrumJson.getRawData();
            // Per-index ratio of the reference white spectrum to the spectrum computed from this
            // white scan (held in whiteGroundTruth). Example: reference 0.9 over computed 0.8
            // gives a factor of 1.125 at that index. The green and blue checks apply these fresh
            // factors instead of stored ones.
            float[] factor = new float[spectrumWhite.length];
            for (int i = 0; i < factor.length; i++) {
                factor[i] = (float) (spectrumWhite[i] / whiteGroundTruth[i]);
            }
            // Each further tile is checked only if present, so the green and blue checks each run
            // at most once and any scans after the third are ignored.
            if (it.hasNext()) {
                T greenScan = it.next();
                ColorScan greenScanAdj = createColorScan(Matrix.copyF(greenScan.getRawColor()), getCorrectionFactorFunc(factor), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                LabColor greenLab = greenScanAdj.getAdjustedLabColor(illuminants, observer);
                SpectralCurve spectrumJsonGreen = SpectroInfo.parseVerification(spectroInfoJson, "green_spectrum");
                LabColor groundTruthGreen = spectrumJsonGreen.toLab(illuminants, observer);
                double t = SpectroInfo.getTolerance(spectroInfoJson, "green_tile_tolerance", 1.0);
                if (groundTruthGreen.compare(ColorDelta.Types.DeltaE2000, greenLab) > t) {
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }
            if (it.hasNext()) {
                T blueScan = it.next();
                ColorScan blueScanAdj = createColorScan(Matrix.copyF(blueScan.getRawColor()), getCorrectionFactorFunc(factor), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                LabColor blueLab = blueScanAdj.getAdjustedLabColor(illuminants, observer);
                SpectralCurve spectrumJsonBlue = SpectroInfo.parseVerification(spectroInfoJson, "blue_spectrum");
                LabColor groundTruthBlue = spectrumJsonBlue.toLab(illuminants, observer);
                double t = SpectroInfo.getTolerance(spectroInfoJson, "blue_tile_tolerance", 1.0);
                if (groundTruthBlue.compare(ColorDelta.Types.DeltaE2000, blueLab) > t) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }

            BlueGeckoController controller = mService.requireBle(getPeripheral());
            // Runs only after every provided tile passes, so a failed tile leaves the device's
            // sense values unchanged.
            writeCalibrationSenseValues(whiteRawColor);
            // Firmware without scan counts has no stored calibration to update.
            if (scanCounts == null) return true;
            // Counts are re-read after the write, then updated in place on the existing ScanCount
            // and persisted together with the white scan's raw values as the new calibration
            // sense.
            byte[] data = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
            SpectroScanCountEvent e = new SpectroScanCountEvent(getPeripheral(), data);
            scanCounts.setScanCounts(e.getLifetimeScanCount(), e.getLastCalibratedScanCount());
            SpectroInfo.storeSpectroScanCounts(moduleInfo, e, data);
            SpectroInfo.storeSpectroCalibrationSense(moduleInfo,spectroInfoJson, whiteRawColor);
            return true;
        }
    }

    /**
     * @return the VariableException two causes deep, or -1 "Unknown Error" for any other failure
     */
    private static VariableException toVariableException(Throwable ex) {
        Throwable cause = ex.getCause().getCause();
        // Any other failure keeps ex as the cause of the -1 exception, so the full chain stays
        // available to the listener.
        return cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, "Unknown Error", ex);
    }

    private void writeCalibrationSenseValues(float[] values) {
        // Two bytes per value, written big-endian, which is ByteBuffer's default order. Example:
        // 0.7 gives (0.7 - 0.2) * 65535 = 32767.5, which rounds to 32768, written as 0x80 0x00.
        byte[] data = new byte[values.length * 2];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        for (float value : values) {
            int val = (int) Math.round((value - 0.2) * 65535);
            buffer.putChar((char) val);
        }
        mService.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", buffer.array());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothErrorCodeEvent event) {
        // Only scan errors fail the pending capture with 9016; other error codes leave the
        // listeners in place.
        if (event.isScanError()) {
            if (mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(new VariableException(9016, "failed to scan"));
            }
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // Any connection state event, not only a disconnect, fails a pending capture with 9900
        // after the parent class has handled it.
        super.onEvent(event);
        if (mOnColorCaptureErrorListener != null) {
            mOnColorCaptureErrorListener.onError(new VariableException(9900, "device not connected"));
        }
        mOnColorCaptureErrorListener = null;
        mOnColorCaptureEventListener = null;
    }

    public static Consumer<float[]> getCorrectionFactorFunc(float[] correctionFactors) {
        // The returned function scales the array in place and relies on the factor array being at
        // least as long as the input. Example: {2, 4} with factors {0.5, 1.5} becomes {1, 6}. A
        // null factor array gives a function that changes nothing.
        return floats -> {
            if (correctionFactors == null) {
                return;
            }
            for (int i = 0; i < floats.length; i++) {
                floats[i] *= correctionFactors[i];
            }
        };
    }

    protected ColorScan createColorScan(float[] senseValues, Consumer<float[]> ledCorrection, long flags) throws VariableException {
        // Each call opens its own Realm instance and looks up the module by serial, so the module
        // record must already be stored by init; the scan count is -1 when counts are unknown.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo moduleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            JsonObject parsed = SpectroInfo.parseSpectroInfo(moduleInfo);
            return new SpectralColorScanIMPL(
                    moduleInfo.getSerialNumber(),
                    moduleInfo.getModel(),
                    moduleInfo.getBatch(),
                    lastBatteryLevel,
                    senseValues,
                    SpectroInfo.parseCalibrationSenseValues(moduleInfo),
                    SpectroInfo.parseVerificationF(parsed, "white_spectrum"),
                    computeSpectrum(senseValues, ledCorrection, flags),
                    400, 710, 10, scanCounts != null ? scanCounts.getLifetimeScanCount() : -1);
        }
    }

    protected double[] computeSpectrum(float[] senseValues, Consumer<float[]> ledCorrection, long flags) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo moduleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            JsonObject parsed = SpectroInfo.parseSpectroInfo(moduleInfo);
            // Stored correction factors are loaded only when the caller passes no correction and
            // the before-correction flag is clear. Example: a scan event passes null with
            // FLAG_LED_CORRECTION (4), and since bit 16 is clear the stored factors are applied.
            if (ledCorrection == null && (FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION & flags) != FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) {
                float[] correctionFactors = SpectroInfo.parseCorrectionFactor(parsed, moduleInfo);
                Log.d("Variable-SDK", "CF in use: " + Arrays.toString(correctionFactors));
                ledCorrection = getCorrectionFactorFunc(correctionFactors);
            }
            float[] spectrum = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(), moduleInfo.getSerialNumber(),
                    SpectroInfo.toTensorFlowModels(parsed, SpectroInfo.USE_LEGACY_ANN_ORDER), senseValues, ledCorrection, flags);
            // Widens the float inference output to double, keeping its length and order, for the
            // spectrum comparisons and the ColorScan.
            double[] ret = new double[spectrum.length];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = spectrum[i];
            }
            return ret;
        }
    }

    protected int getCalibrationScanCount() {
        // Sets the minimum collection size that setCalibrationScans accepts; the order is white,
        // green, blue.
        return 3;
    }

    protected void dispatch(ColorScan res) {
        // Clearing both listeners after delivery means each requestColorScan gets at most one
        // result, and a late duplicate event finds no listener.
        ThreadMarshaller.dispatch(() -> {
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onSpectrumCapture(SpectroColorInstrument.this, res);
            }
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SpectralScanEvent event) {
        if (this.scanCounts != null) {
            // Counting locally keeps isCalibrated current without re-reading the device after
            // every scan.
            this.scanCounts.incrementLifetimeScanCount();
        }
        try {
            // The correction argument is null and only FLAG_LED_CORRECTION is set, so
            // computeSpectrum applies the module's stored correction factors to the scan.
            ColorScan res = createColorScan(event.getSenseValues(), null, FLAG_LED_CORRECTION);
            dispatch(res);
        } catch (VariableException e) {
            // The error takes the same path as a result: it is marshalled through
            // ThreadMarshaller, then the listener pair is cleared.
            ThreadMarshaller.dispatch(() -> {
                if (mOnColorCaptureErrorListener != null) {
                    mOnColorCaptureErrorListener.onError(e);
                }
                mOnColorCaptureErrorListener = null;
                mOnColorCaptureEventListener = null;
            });
        }
    }
}
