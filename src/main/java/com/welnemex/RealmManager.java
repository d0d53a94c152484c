/*
 * Builds the Realm configuration for a store file named devices.realm, leaving every other builder
 * setting at its default.
 */
package com.welnemex;

import io.realm.RealmConfiguration;

public class RealmManager {
    public static RealmConfiguration newDeviceConfiguration() {
        return new RealmConfiguration.Builder().name("devices.realm").build();
    }
}
