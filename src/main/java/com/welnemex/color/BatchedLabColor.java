/*
 * Declares the batch-name and Lab-colour accessors that BLC implements.
 */
package com.welnemex.color;

/**
 * A Lab colour computed for a module batch.
 */
public interface BatchedLabColor {
    String getBatch();

    LabColor getLabColor();
}
