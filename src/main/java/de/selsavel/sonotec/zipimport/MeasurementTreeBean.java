/*
 * Node of a three-level tree of imported measurements: ZIP roots hold folder nodes, which hold
 * measurement leaves. Each constructor fixes the node type and fills only the fields that fit its
 * level. The rest stay null, so a ZIP node has no creation time or entity, and a folder node has
 * no duration, creator or application.
 */
package de.selsavel.sonotec.zipimport;

import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MeasurementTreeBean {
	/**
	 * Set once by whichever constructor is used; callers check it to know which entity getter is
	 * meaningful.
	 */
	public enum NodeType {
		ZIP, FOLDER, MEASUREMENT
	}

	private final String name;
	private final NodeType type;
	private ZonedDateTime creationTime;
	private String zipContainerName;
	/**
	 * Measurement nodes get an immutable empty list, while folder and ZIP nodes keep the caller's
	 * list itself, not a copy.
	 */
	private final List<MeasurementTreeBean> children;
	private Double duration;
	private String creator;
	private MeasurementApplication application;
	private AssetEntity folderEntity;
	private RecordingMetaDataEntity recordingEntity;

	public MeasurementTreeBean( RecordingMetaDataEntity recording, Double duration, String creator,
			MeasurementApplication application ) {
		this.name = recording.getName();
		this.creationTime = recording.getRecordingDateTime();
		this.duration = duration;
		this.creator = creator;
		this.application = application;
		this.recordingEntity = recording;
		this.type = NodeType.MEASUREMENT;
		this.children = Collections.emptyList();
	}

	public MeasurementTreeBean( AssetEntity folder, List<MeasurementTreeBean> children, ZonedDateTime creationTime,
			String zipContainerName ) {
		this.name = folder.getDefaultName();
		this.children = children;
		this.creationTime = creationTime;
		this.zipContainerName = zipContainerName;
		this.folderEntity = folder;

		this.type = NodeType.FOLDER;
	}

	public MeasurementTreeBean( String name, List<MeasurementTreeBean> children ) {
		this.name = name;
		this.children = children;

		this.type = NodeType.ZIP;
	}

	/**
	 * Appends to the stored children list, so it changes the list the caller passed in and works
	 * only if that list accepts additions. On a measurement node the immutable empty list throws
	 * UnsupportedOperationException for any non-empty argument.
	 */
	public void addChildren( MeasurementTreeBean... beans ) {
		children.addAll( Arrays.asList( beans ) );
	}

	public String getName() {
		return name;
	}

	public NodeType getType() {
		return type;
	}

	public ZonedDateTime getCreationTime() {
		return creationTime;
	}

	public String getZipContainerName() {
		return zipContainerName;
	}

	public List<MeasurementTreeBean> getChildren() {
		return children;
	}

	public Double getDuration() {
		return duration;
	}

	public String getCreator() {
		return creator;
	}

	public MeasurementApplication getApplication() {
		return application;
	}

	public RecordingMetaDataEntity getRecordingEntity() {
		return recordingEntity;
	}

	public AssetEntity getFolderEntity() {
		return folderEntity;
	}
}
