/*
 * A named route of a project, made by a user, holding ordered items that are saved and deleted
 * with it. addItem is how items are made: it refuses an asset already on the route and otherwise
 * appends a new item that points back to this route.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A route of a project: the assets to visit with the measuring device, in index order. Its items
 * are stored with it.
 */
@Entity
public class RouteEntity extends AbstractEntity {

	@ManyToOne(fetch = FetchType.EAGER)
	private CustomerProject project;

	@ManyToOne(fetch = FetchType.EAGER)
	private SelsavelUser creator;

	private String name;

	private String description;

	/**
	 * The route field on each item owns the link. Loading sorts items by itemIndex, while in
	 * memory they stay in the order they were added.
	 */
	@OneToMany(mappedBy = "route", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("itemIndex")
	@Fetch(FetchMode.SELECT)
	private List<RouteItemEntity> items = new ArrayList<>();

	protected RouteEntity() {
	}

	public RouteEntity(CustomerProject project, SelsavelUser creator, String name, String description) {
		super(project.getRealm());
		this.project = project;
		this.creator = creator;
		this.name = name;
		this.description = description;
	}

	public CustomerProject getProject() {
		return project;
	}

	public SelsavelUser getCreator() {
		return creator;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<RouteItemEntity> getItems() {
		return items;
	}

	/**
	 * Appends a new item for the asset, or returns null when the asset is already on the route.
	 */
	public RouteItemEntity addItem(AssetEntity asset, String name, String description, int index) {
		// Assets are compared by URL, not by id, so unsaved asset instances are caught as
		// duplicates too; for example a second add of an asset with URL "asset:abc" returns null.
		// The index is not checked, and items may share one.
		if (items.stream().anyMatch(item -> item.getAsset().getUrl().equals(asset.getUrl()))) {
			return null;
		}
		// The item is saved through the cascade when the route is saved.
		RouteItemEntity item = new RouteItemEntity(this, asset, name, description, index);
		items.add(item);
		return item;
	}
}
