/*
 * Drives a SONAPHONE control proxy through connect, route list, route transfer, a tool error and
 * disconnect. It checks what SonaphoneListener records and which messages it hands to its
 * consumer. The listener is bound to one device but registered on two, and it ignores every event
 * from the other device.
 */
package de.selsavel;

import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.connect.tool.SonaphoneControlProxy;
import de.selsavel.sonotec.listener.SonaphoneListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A SONAPHONE session as the listener sees it, driven through the device stand-in. */
class SonaphoneTest {

	@Test
	void deviceSession() {
		SonaphoneControlProxy device = new SonaphoneControlProxy("SPH-1");
		SonaphoneControlProxy otherDevice = new SonaphoneControlProxy("SPH-2");
		List<String> messages = new ArrayList<>();
		// Every message the listener emits is collected here, in order, for the final comparison.
		SonaphoneListener listener = new SonaphoneListener(null, device, messages::add);
		device.addListener(listener);
		otherDevice.addListener(listener);
		assertFalse(listener.isConnected());
		device.connect();
		assertTrue(listener.isConnected());
		device.sendRouteList(List.of("Route 1", "Route 2"));
		otherDevice.sendRouteList(List.of("Other")); // another tool's events are ignored
		assertEquals(List.of("Route 1", "Route 2"), listener.getRouteList());
		device.sendRoute("Route 1", new byte[] { 1, 2, 3 });
		device.finishRouteTransfer("Route 1");
		assertEquals("Route 1", listener.getRouteName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, listener.getRoute());
		device.sendToolError("battery low");
		otherDevice.disconnect(false, "done");
		assertTrue(listener.isConnected());
		device.disconnect(true, "lost");
		assertFalse(listener.isConnected());
		// There are five messages for the bound device's events, the last of them null, and none
		// arrive from the other device.
		assertEquals(Arrays.asList("hello", "route-list", "route", "route_transfer", null), messages);
		// a listener made while the tool is connected starts connected
		device.connect();
		// The listener reads the device's connection state when it is built.
		assertTrue(new SonaphoneListener(null, device, message -> {}).isConnected());
	}
}
