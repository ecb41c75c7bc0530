/*
 * Holds the measurement header (version, start date as raw text, duration, base time) and the
 * Items parsed from a data-description file.
 */
package de.selsavel.sonotec.zipimport.importer.lmdata;

import java.util.List;

public class Measurement {
    private int version;
    private String startDate;
    private double duration;
    private double baseTime;

    private List<Item> items;

    /**
     * Unlike the other lmdata types, nothing here is checked, so null startDate or items are
     * stored as given.
     */
    public Measurement(int version, String startDate, double duration, double baseTime, List<Item> items) {
        this.version = version;
        this.startDate = startDate;
        this.duration = duration;
        this.baseTime = baseTime;

        this.items = items;
    }

    public int getVersion() {
        return version;
    }

    public String getStartDate() {
        return startDate;
    }

    public double getDuration() {
        return duration;
    }

    public double getBaseTime() {
        return baseTime;
    }

    public List<Item> listItems() {
        return items;
    }
}
