/*
 * A plain value holder set once through the constructor and read through getters; type holds the
 * trap category as an enum constant, while id, manufacturer and model are kept as received.
 */
package de.selsavel.server.rest;

/**
 * A steam trap type as the trap-type server sends it in JSON: {"id", "manufacturer", "model",
 * "type"}, the type being a {@link TrapTypeCategory} name.
 */
public class TrapTypeDTO {

	private long id;
	private String manufacturer;
	private String model;
	private TrapTypeCategory type;

	public TrapTypeDTO(long id, String manufacturer, String model, TrapTypeCategory type) {
		this.id = id;
		this.manufacturer = manufacturer;
		this.model = model;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public TrapTypeCategory getType() {
		return type;
	}
}
