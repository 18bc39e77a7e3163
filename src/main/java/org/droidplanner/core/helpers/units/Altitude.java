/*
 * Holds a height in metres as a fixed value.
 */
package org.droidplanner.core.helpers.units;

/**
 * A height in metres.
 */
public class Altitude {
    private final double meters;

    public Altitude(double meters) {
        this.meters = meters;
    }

    public double valueInMeters() {
        return meters;
    }
}
