package de.selsavel.server.connect.tool;

import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.tool.sonaphone.SonaphoneConnectControlListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the connection to a SONAPHONE device; not the real device link. Its tool id and
 * connection state, and the events a device would send (connect, disconnect, route list, route,
 * finished route transfer, tool error), are driven by the caller through the methods below and
 * handed to every listener registered with addListener.
 */
public class SonaphoneControlProxy {

	private final String toolId;
	private final List<SonaphoneConnectControlListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean connected = false;

	public SonaphoneControlProxy(String toolId) {
		this.toolId = toolId;
	}

	public String getToolId() {
		return toolId;
	}

	public boolean isToolConnected() {
		return connected;
	}

	public void addListener(SonaphoneConnectControlListener listener) {
		listeners.add(listener);
	}

	/** The tool connects. */
	public void connect() {
		connected = true;
		listeners.forEach(l -> l.onToolConnected(toolId));
	}

	/** The tool disconnects, normally or not, with an optional reason. */
	public void disconnect(boolean closedAbnormally, String reasonPhrase) {
		connected = false;
		listeners.forEach(l -> l.onToolDisconnected(toolId, closedAbnormally, reasonPhrase));
	}

	/** The tool sends the names of the routes it holds. */
	public void sendRouteList(List<String> routeList) {
		listeners.forEach(l -> l.onRouteListReceived(this, routeList));
	}

	/** The tool sends one route's content. */
	public void sendRoute(String routeName, byte[] route) {
		listeners.forEach(l -> l.onRouteReceived(this, routeName, route));
	}

	/** The tool reports that a route's transfer has finished. */
	public void finishRouteTransfer(String routeName) {
		listeners.forEach(l -> l.onRouteTransferFinished(this, routeName));
	}

	/** The tool, or its link, reports an error. */
	public void sendToolError(String message) {
		listeners.forEach(l -> l.onToolError(new ToolErrorMessage(toolId, message)));
	}
}
