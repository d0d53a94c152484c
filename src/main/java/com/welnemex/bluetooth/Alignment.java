/*
 * A Realm record of a batch's alignment values, one per batch, as downloaded by
 * ChromaMinerService.downloadAlignment.
 */
package com.welnemex.bluetooth;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The alignment values that the server keeps for a module batch.
 */
public class Alignment extends RealmObject {
    @PrimaryKey
    private String batch;
    private double[] values;
}
