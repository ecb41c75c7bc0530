/*
 * Holds one channel read from the setup XML (id, name, category, sample rate, gain and its Sensor)
 * and exposes it only through getters, with no setters.
 */
package de.selsavel.sonotec.zipimport.importer.lmdata;

import java.util.Objects;

public class Channel {
    private String id;
    private String name;
    private String category;
    private int sampleRate;
    private String gain;
    private Sensor sensor;

    /**
     * Every reference argument is required non-null (NullPointerException otherwise), and
     * sampleRate must be positive, so a built Channel always has a rate above zero; for example 0
     * or -1 throws IllegalArgumentException while 48000 is stored.
     */
    public Channel(String id, String name, String category, int sampleRate, String gain, Sensor sensor) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(category);
        Objects.requireNonNull(gain);
        Objects.requireNonNull(sensor);

        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate cannot be <= 0");
        }

        this.id = id;
        this.name = name;
        this.category = category;
        this.sampleRate = sampleRate;
        this.gain = gain;
        this.sensor = sensor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getGain() {
        return gain;
    }

    public Sensor getSensor() {
        return sensor;
    }
}
