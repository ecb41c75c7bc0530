/*
 * Tracks one Sonaphone tool's connection state and the latest route data it sends, acting as a
 * listener for the tool's control events. The tool id and the starting connection state are read
 * from the proxy at construction. Each event callback then ignores events whose tool id differs
 * from the stored one. An accepted event updates the cached fields before calling the onMessage
 * callback with a short tag, so a consumer reacting to the tag already sees the new value through
 * the getters.
 */
package de.selsavel.sonotec.listener;

import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.tool.SonaphoneControlProxy;
import de.selsavel.server.connect.tool.sonaphone.SonaphoneConnectControlListener;

import java.util.List;
import java.util.function.Consumer;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonaphoneListener implements SonaphoneConnectControlListener {
	private Subject subject;
	private String toolId;
	private boolean connected = false;
	private static final Logger logger = LoggerFactory.getLogger( SonaphoneListener.class );
	private Consumer<String> onMessage;
	private List<String> routeList;
	private String routeName;
	private byte[] route;
	/**
	 * The proxy is read only here; later events carry their own proxy or id, which is compared
	 * against the stored tool id.
	 */
	public SonaphoneListener( Subject subject, SonaphoneControlProxy sphProxy, Consumer<String> onMessage ) {
		this.subject = subject;
		this.toolId = sphProxy.getToolId();
		this.onMessage = onMessage;
		connected = sphProxy.isToolConnected();
	}
	public Subject getSubject() {
		return subject;
	}
	public String getToolId() {
		return toolId;
	}
	public boolean isValid() {
		return true;
	}
	@Override
	public boolean isConnected() {
		return connected;
	}
	public List<String> getRouteList(){
		return routeList;
	}
	public String getRouteName() {
		return routeName;
	}
	public byte[] getRoute() {
		return route;
	}
	@Override
	public void onToolConnected( String toolId ) {
		if( toolId.equals( getToolId() ) ) {
			this.connected = true;
			onMessage.accept("hello");
		}
	}
	@Override
	public void onToolDisconnected( String toolId, boolean closedAbnormally, String reasonPhrase ) {
		if( toolId.equals( getToolId() ) ) {
			this.connected = false;
			onMessage.accept(null);
		}
	}
	@Override
	public void onRouteListReceived( SonaphoneControlProxy connector, List<String> routeList ) {
		if( connector.getToolId().equals( getToolId() ) ) {
			this.routeList = routeList;
			onMessage.accept("route-list");
		}
	}
	@Override
	public void onRouteReceived( SonaphoneControlProxy connector, String routeName, byte[] route ) {
		if( connector.getToolId().equals( getToolId() ) ) {
			this.routeName = routeName;
			this.route = route;
			onMessage.accept("route");
		}
	}
	@Override
	public void onRouteTransferFinished( SonaphoneControlProxy connector, String routeName ) {
		if( connector.getToolId().equals( getToolId() ) ) {
			this.routeName = routeName;
			onMessage.accept("route_transfer");
		}
	}
	@Override
	public void onToolError( ToolErrorMessage message ) {
		logger.error( "a tool communication error occured: {}", message );
	}
}
