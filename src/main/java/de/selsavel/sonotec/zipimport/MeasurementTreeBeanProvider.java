/*
 * Builds the measurement tree for one project from the folder and measurement service, and deletes
 * nodes of it. getRootBeans pulls every folder from the service, builds a folder node with its
 * measurement leaves, then groups folder nodes by ZIP container name into ZIP root nodes.
 * updateProject re-targets the shared service, so trees built afterwards come from the new
 * project.
 */
package de.selsavel.sonotec.zipimport;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tools.DateTools;

public class MeasurementTreeBeanProvider {
	
	private final FoldersAndMeasurementsService service;
	
	public MeasurementTreeBeanProvider(CustomerProject project) {
		service = new FoldersAndMeasurementsService(project);
	}
	
	public void updateProject(CustomerProject project) {
		service.updateProject(project);
	}
	
	/**
	 * Roots come out in HashMap iteration order, not sorted. Example: folders A and B from "x.zip"
	 * plus C with no ZIP name give a root "x.zip" with [A, B] and a root "-" with [C].
	 */
	public List<MeasurementTreeBean> getRootBeans() {
		HashMap<String, List<MeasurementTreeBean>> rootBeans = new HashMap<>();
		buildFolderBeans().forEach( folderBean -> {
			final String zipName = folderBean.getZipContainerName();
			if( rootBeans.containsKey( zipName ) ) {
				rootBeans.get( zipName ).add( folderBean );
			} else {
				List<MeasurementTreeBean> children = new ArrayList<MeasurementTreeBean>();
				children.add( folderBean );
				rootBeans.put( zipName , children );
			}
		});
		
		return rootBeans.entrySet().stream().map( entry -> new MeasurementTreeBean(entry.getKey() , entry.getValue()) ).collect(Collectors.toList());
	}
	
	private Stream<MeasurementTreeBean> buildFolderBeans(){
		return service.getFolders()
		.map( this::buildBeanForFolder );
	}
	
	protected MeasurementTreeBean buildBeanForFolder( AssetEntity folder ) {
		List<MeasurementTreeBean> children = service.getRecordingsForFolder( folder )
				.map( this::buildBeanForRecording )
				.collect( Collectors.toList() );
		// A folder without a creation date gets LocalDateTime.MIN in the client zone, earlier than
		// any real date.
		ZonedDateTime creationDate = service.getCreationDateOfFolder( folder ).orElse( getDefaultDate() );

		// Folders without a ZIP name share the "-" key, so getRootBeans gathers them under one
		// root named "-".
		String zipName = service.getZipNameOfFolder( folder )
				.orElse( "-" );
		return new MeasurementTreeBean( folder, children, creationDate, zipName );
	}	

	protected MeasurementTreeBean buildBeanForRecording( RecordingMetaDataEntity recording ) {
		// A missing duration or application stays null in the node, while a missing creator
		// becomes "-".
		Double duration = service.getDurationOfMeasurement( recording ).orElse( null );
		String creator = service.getCreatorOfMeasurement( recording ).orElse( "-" );
		MeasurementApplication application = service.getApplicationOfMeasurement(recording ).orElse( null );
		
		return new MeasurementTreeBean( recording, duration, creator, application );
	}

	public void deleteAllMeasurements() {
		service.deleteAllFoldersAndMeasurements();
	}
	
	public void deleteBean(MeasurementTreeBean bean) {
		switch (bean.getType()) {
		case FOLDER:
			service.deleteFolder(bean.getFolderEntity());
			break;
		case MEASUREMENT:
			service.deleteMeasurement(bean.getRecordingEntity());
			break;
		// A ZIP node has no entity of its own, so deleting it deletes each child folder through
		// the service.
		case ZIP:
			bean.getChildren().forEach( folder -> {
				service.deleteFolder(folder.getFolderEntity());
			});
			break;
		}
	}
	


	protected ZonedDateTime getDefaultDate() {
		return LocalDateTime.MIN.atZone(DateTools.getClientTimeZone());
	}


}
