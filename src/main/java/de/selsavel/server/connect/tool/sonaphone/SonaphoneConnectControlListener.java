/*
 * Callback contract through which a SONAPHONE tool connection reports its life cycle and route
 * exchange. The route callbacks receive the SonaphoneControlProxy that reported them, so one
 * listener can tell several connected tools apart.
 */
package de.selsavel.server.connect.tool.sonaphone;

import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.tool.SonaphoneControlProxy;

import java.util.List;

/**
 * Receives the events of a connected SONAPHONE tool from its SonaphoneControlProxy: connection,
 * disconnection, the tool's route list, a route it sent, a finished route transfer and errors.
 */
public interface SonaphoneConnectControlListener {

	/** Whether this listener sees its tool as connected. */
	boolean isConnected();

	void onToolConnected(String toolId);

	/** closedAbnormally is true when the connection broke instead of being closed; reasonPhrase may be null. */
	void onToolDisconnected(String toolId, boolean closedAbnormally, String reasonPhrase);

	void onRouteListReceived(SonaphoneControlProxy connector, List<String> routeList);

	/**
	 * The route arrives as raw bytes together with its name.
	 */
	void onRouteReceived(SonaphoneControlProxy connector, String routeName, byte[] route);

	/**
	 * Called after the transfer of the named route ends, following any onRouteReceived for that
	 * route.
	 */
	void onRouteTransferFinished(SonaphoneControlProxy connector, String routeName);

	void onToolError(ToolErrorMessage message);
}
