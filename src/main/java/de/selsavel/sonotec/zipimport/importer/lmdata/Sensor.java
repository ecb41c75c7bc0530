/*
 * Holds the sensor attached to a channel: id, type, manufacturer, model and serial number, plus
 * its sensitivity as a numeric value with a separate unit string.
 */
package de.selsavel.sonotec.zipimport.importer.lmdata;

import java.util.Objects;

public class Sensor {
    private String id;
    private String type;
    private String manufacturer;
    private String model;
    private String serialNumber;
    private double sensitivityValue;
    private String sensitivityUnit;

    /**
     * Every string argument is required non-null and fails with NullPointerException otherwise;
     * sensitivityValue is not checked, so zero or negative values are stored unchanged.
     */
    public Sensor(String id, String type, String manufacturer, String model, String serialNumber,
            double sensitivityValue, String sensitivityUnit) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        Objects.requireNonNull(manufacturer);
        Objects.requireNonNull(model);
        Objects.requireNonNull(serialNumber);
        Objects.requireNonNull(sensitivityUnit);

        this.id = id;
        this.type = type;
        this.manufacturer = manufacturer;
        this.model = model;
        this.serialNumber = serialNumber;
        this.sensitivityValue = sensitivityValue;
        this.sensitivityUnit = sensitivityUnit;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public double getSensitivityValue() {
        return sensitivityValue;
    }

    public String getSensitivityUnit() {
        return sensitivityUnit;
    }
}
