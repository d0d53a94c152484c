/*
 * Holds a version's description, number and name. Only the number is read back, and the tests
 * compare it with strings such as 1.2.0.
 */
package com.welnemex.util;

public class Version {
    private final String description;
    private final String number;
    private final String name;

    public Version(String description, String number, String name) {
        this.description = description;
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
