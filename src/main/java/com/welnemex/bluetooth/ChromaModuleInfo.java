package com.welnemex.bluetooth;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The stored record of a module: its info.json ({@code data}) and the calibration bytes kept for
 * it (scan counts, calibration sense values and correction factors).
 */
public class ChromaModuleInfo extends RealmObject {
    @PrimaryKey
    private String serialNumber;
    private String model;
    private String batch;
    private byte[] data;
    private byte[] calibration;
    private long lastUpdatedAt;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getBatch() {
        return batch;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getCalibration() {
        return calibration;
    }

    public void setCalibration(byte[] calibration) {
        this.calibration = calibration;
    }

    public String realmGet$serialNumber() {
        return serialNumber;
    }

    public void realmSet$serialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String realmGet$model() {
        return model;
    }

    public void realmSet$model(String model) {
        this.model = model;
    }

    public String realmGet$batch() {
        return batch;
    }

    public void realmSet$batch(String batch) {
        this.batch = batch;
    }

    public void realmSet$data(byte[] data) {
        this.data = data;
    }

    public long realmGet$lastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void realmSet$lastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }
}
