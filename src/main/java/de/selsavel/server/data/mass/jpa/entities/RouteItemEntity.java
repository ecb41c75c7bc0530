/*
 * One stop on a route: an asset with a name, a description and an index that controls load order.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

/**
 * One stop of a route: an asset with a name, a description and its index on the route.
 */
@Entity
public class RouteItemEntity extends AbstractEntity {

	@ManyToOne(fetch = FetchType.EAGER)
	private RouteEntity route;

	@ManyToOne(fetch = FetchType.EAGER)
	private AssetEntity asset;

	private String name;

	private String description;

	private int itemIndex;

	protected RouteItemEntity() {
	}

	/**
	 * Package-visible, so only RouteEntity.addItem creates items; the realm comes from the route.
	 */
	RouteItemEntity(RouteEntity route, AssetEntity asset, String name, String description, int index) {
		super(route.getRealm());
		this.route = route;
		this.asset = asset;
		this.name = name;
		this.description = description;
		this.itemIndex = index;
	}

	public int getIndex() {
		return itemIndex;
	}

	/**
	 * A new index changes the order only after saving and reloading, since the list is sorted by
	 * itemIndex when it loads.
	 */
	public void setIndex(int index) {
		this.itemIndex = index;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public AssetEntity getAsset() {
		return asset;
	}
}
