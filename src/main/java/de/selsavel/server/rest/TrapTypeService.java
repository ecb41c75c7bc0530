package de.selsavel.server.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googlecode.gentyref.TypeToken;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrapTypeService {
	
	private static final Logger logger = LoggerFactory.getLogger(TrapTypeService.class);
	
	private final String targetServer;
	
	private static final String ASSIGNMENT_CONTEXT_PATH = "/api/assignments";
	private static final String ASSIGNMENT_CONTEXT_PATH_WITH_PARAMETER = "/api/assignments/%s";
	
	private static final String TRAPTYPE_CONTEXT_PATH = "/api/traptypes";
	private static final String TRAPTYPE_CONTEXT_PATH_WITH_PARAMETER = "/api/traptypes/%s";
	
	/**
	 * These are the JSON property names used in request and assignment bodies, and they must match
	 * the server's field names.
	 */
	private static final String ASSET_ID_PARAMETER = "assetId";
	private static final String TRAPTYPE_ID_PARAMETER = "traptypeId";
	
	private final static String MANUFACTURER_PARAM = "manufacturer";
	private final static String MODEL_PARAM = "model";
	private final static String TYPE_PARAM = "type";
	
	// One client and connection pool serves every service; each response is closed or read.
	private static final ResteasyClient client = new ResteasyClientBuilder().build();
	
	private final Gson gson;
	
	public TrapTypeService() {
		String serverUri = System.getProperty("tkap-db.server");
		if (serverUri == null) {
			logger.debug("no TKAP DB server configured. Using fallback localhost:8081.");
			this.targetServer = "localhost:8081";
		} else {
			this.targetServer = serverUri;
		}
		
		this.gson = new Gson();
	}
	
	/**
	 * The gentyref TypeToken supplies the generic List type to Gson. Any failure yields an empty
	 * list, which callers cannot tell apart from a server with no trap types.
	 */
	public List<TrapTypeDTO> getTrapTypes() {
		try {
			String result = this.client.target(buildUrl(TRAPTYPE_CONTEXT_PATH)).request(MediaType.APPLICATION_JSON)
					.get(String.class);
			return this.gson.fromJson(result, new TypeToken<List<TrapTypeDTO>>() {
			}.getType());
		} catch (Exception e) {
			logger.warn("could not get list of trap types", e);
			return Collections.emptyList();
		}
	}
	
	/**
	 * This is an upsert by probe: an existing assignment gets a PUT, otherwise a POST is sent, so
	 * a failed probe also leads to a POST.
	 */
	public void setAssignment(String assetId, long traptypeId) {
		if (hasAssignment(assetId)) {
			updateAssignment(assetId, traptypeId);
		} else {
			createNewAssignment(assetId, traptypeId);
		}
	}
	
	private void createNewAssignment(String assetId, long traptypeId) {
		JsonObject object = new JsonObject();
		object.addProperty(ASSET_ID_PARAMETER, assetId);
		object.addProperty(TRAPTYPE_ID_PARAMETER, traptypeId);
		
		try {
			this.client.target(buildUrl(ASSIGNMENT_CONTEXT_PATH)).request()
					.post(Entity.entity(object.toString(), MediaType.APPLICATION_JSON)).close();
		} catch (Exception e) {
			logger.warn("could not create asset assignment", e);
		}
	}
	
	/**
	 * Only the trap type id is sent in the body; the asset id travels in the path, for example
	 * /api/assignments/a1.
	 */
	private void updateAssignment(String assetId, long traptypeId) {
		JsonObject object = new JsonObject();
		object.addProperty(TRAPTYPE_ID_PARAMETER, traptypeId);
		
		try {
			this.client.target(String.format(buildUrl(ASSIGNMENT_CONTEXT_PATH_WITH_PARAMETER), assetId)).request()
					.put(Entity.entity(object.toString(), MediaType.APPLICATION_JSON)).close();
		} catch (Exception e) {
			logger.warn("could not update asset assignment", e);
		}
	}
	
	/**
	 * get(String.class) throws for non-success statuses, so a 404 and an unreachable server both
	 * count as no assignment.
	 */
	private boolean hasAssignment(String assetId) {
		try {
			this.client.target(String.format(buildUrl(ASSIGNMENT_CONTEXT_PATH_WITH_PARAMETER), assetId))
					.request(MediaType.APPLICATION_JSON).get(String.class);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The assignment is fetched twice, once by the probe and once for its body. A missing or
	 * non-numeric traptypeId throws inside the try and yields empty.
	 */
	public Optional<TrapTypeDTO> getAssignedTrapType(String assetId) {
		
		if (!hasAssignment(assetId)) {
			return Optional.empty();
		}
		
		try {
			String assignment = this.client
					.target(String.format(buildUrl(ASSIGNMENT_CONTEXT_PATH_WITH_PARAMETER), assetId))
					.request(MediaType.APPLICATION_JSON).get(String.class);
			long traptypeId = new JsonParser().parse(assignment).getAsJsonObject().get(TRAPTYPE_ID_PARAMETER)
					.getAsLong();
			
			String result = this.client
					.target(String.format(buildUrl(TRAPTYPE_CONTEXT_PATH_WITH_PARAMETER), traptypeId))
					.request(MediaType.APPLICATION_JSON).get(String.class);
			
			return Optional.of(this.gson.fromJson(result, TrapTypeDTO.class));
		} catch (Exception e) {
			logger.warn("could not get assiged trap type for " + assetId, e);
			return Optional.empty();
		}
	}
	
	/**
	 * type must not be null, because getUrl runs before the try and its exception reaches the
	 * caller.
	 */
	public Optional<TrapTypeDTO> createTrapType(String manufacturer, String model,
			TrapTypeCategory type) {
		JsonObject object = new JsonObject();
		object.addProperty(MANUFACTURER_PARAM, manufacturer);
		object.addProperty(MODEL_PARAM, model);
		object.addProperty(TYPE_PARAM, type.getUrl());
		
		try {
			String response = this.client.target(buildUrl(TRAPTYPE_CONTEXT_PATH)).request()
					.post(Entity.entity(object.toString(), MediaType.APPLICATION_JSON)).readEntity(String.class);
			return Optional.of(this.gson.fromJson(response, TrapTypeDTO.class));
		} catch (Exception e) {
			logger.warn("could not update trap type", e);
			return Optional.empty();
		}
	}
	
	/**
	 * The id goes only into the path. getType must not return null, because its getUrl call also
	 * runs outside the try.
	 */
	public void updateTrapType(TrapTypeDTO dto) {
		JsonObject object = new JsonObject();
		object.addProperty(MANUFACTURER_PARAM, dto.getManufacturer());
		object.addProperty(MODEL_PARAM, dto.getModel());
		object.addProperty(TYPE_PARAM, dto.getType().getUrl());
		
		try {
			this.client.target(String.format(buildUrl(TRAPTYPE_CONTEXT_PATH_WITH_PARAMETER), dto.getId())).request()
					.put(Entity.entity(object.toString(), MediaType.APPLICATION_JSON)).close();
		} catch (Exception e) {
			logger.warn("could not update trap type", e);
		}
	}
	
	public void deleteTrapType(long id) {
		try {
			this.client.target(String.format(buildUrl(TRAPTYPE_CONTEXT_PATH_WITH_PARAMETER), id)).request().delete().close();
		} catch (Exception e) {
			logger.warn("could not delete trap type", e);
		}
	}
	
	private String buildUrl(String contextPath) {
		return "http://" + this.targetServer + contextPath;
	}
	
}
