/*
 * Tests TrapTypeService against a TrapTypeDbServer started in this JVM. The server's address
 * reaches the service only through the system property tkap-db.server. startServer and stopServer
 * set and clear that property around the whole class, so a test that points it elsewhere has to
 * restore the previous value in finally. The tests cover creating, listing, updating and deleting
 * trap types and assigning them to assets. They also check that SonotecTrapTypeCopyAdapter carries
 * an assignment over, that services reuse one connection, and that an unreachable server gives
 * empty results.
 */
package de.selsavel;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.selsavel.server.adapter.SonotecTrapTypeCopyAdapter;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.rest.TrapTypeCategory;
import de.selsavel.server.rest.TrapTypeDTO;
import de.selsavel.server.rest.TrapTypeService;
import de.selsavel.tkapdb.TrapTypeDbServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Trap types and their assignment to assets on the trap-type database (its stand-in server). */
class TrapTypeTest {

	/**
	 * One server for the whole class, so its store of trap types and assignments persists from
	 * test to test.
	 */
	private static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port. The port actually bound is read back and
		// written into the property before any test builds a TrapTypeService.
		server = TrapTypeDbServer.start(0);
		System.setProperty("tkap-db.server", "127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		// Cleared before the server stops, so nothing later in this JVM picks up the address of a
		// closed port.
		System.clearProperty("tkap-db.server");
		server.stop(0);
	}

	/**
	 * A random UUID gives every asset an id of its own, so assignments never collide in the
	 * server's shared store.
	 */
	private static AssetEntity asset() {
		return new AssetEntity(UUID.randomUUID().toString(), "Trap", null);
	}

	/**
	 * Reduces the assigned trap type to its id, so results compare with plain Optional equality;
	 * empty when the asset has no assignment.
	 */
	private static Optional<Long> assigned(TrapTypeService service, AssetEntity asset) {
		return service.getAssignedTrapType(asset.getUUID()).map(TrapTypeDTO::getId);
	}

	@Test
	void trapTypesAndAssignments() {
		TrapTypeService service = new TrapTypeService();
		// createTrapType gives an Optional that is empty on failure (see
		// unreachableServerGivesNothing), so a failed create fails the test here.
		TrapTypeDTO created = service.createTrapType("Acme", "B1", TrapTypeCategory.BALL_FLOAT).orElseThrow();
		assertTrue(service.getTrapTypes().stream().anyMatch(t -> t.getId() == created.getId()
			&& t.getModel().equals("B1") && t.getType() == TrapTypeCategory.BALL_FLOAT));
		// The update keeps the id and replaces manufacturer, model and type; the new values are
		// checked later through the assignment.
		service.updateTrapType(new TrapTypeDTO(created.getId(), "Acme", "B2", TrapTypeCategory.THERMODYNAMIC));
		AssetEntity trap = asset();
		// A fresh asset has no assignment, which reads as an empty Optional rather than an error.
		assertEquals(Optional.empty(), assigned(service, trap));
		service.setAssignment(trap.getUUID(), created.getId());
		TrapTypeDTO assigned = service.getAssignedTrapType(trap.getUUID()).orElseThrow();
		assertEquals(List.of("Acme", "B2", TrapTypeCategory.THERMODYNAMIC),
			List.of(assigned.getManufacturer(), assigned.getModel(), assigned.getType()));
		TrapTypeDTO other = service.createTrapType("Acme", "C", TrapTypeCategory.THERMOSTATIC_CAPSULE).orElseThrow();
		service.setAssignment(trap.getUUID(), other.getId()); // a second assignment replaces the first
		assertEquals(Optional.of(other.getId()), assigned(service, trap));
		// TrapTypeDbServer's DELETE also removes every assignment pointing at the deleted type, so
		// the asset reads as unassigned afterwards.
		service.deleteTrapType(other.getId());
		assertTrue(service.getTrapTypes().stream().noneMatch(t -> t.getId() == other.getId()));
		assertEquals(Optional.empty(), assigned(service, trap));
	}

	@Test
	void templateAndCopyTakeTheTrapTypeOver() {
		TrapTypeService service = new TrapTypeService();
		long type = service.createTrapType("Acme", "T", TrapTypeCategory.INVERTED_BUCKET).orElseThrow().getId();
		AssetEntity from = asset();
		service.setAssignment(from.getUUID(), type);
		SonotecTrapTypeCopyAdapter adapter = new SonotecTrapTypeCopyAdapter();
		// The template value of an asset is the id of its assigned trap type.
		assertEquals(Optional.of(type), adapter.getTemplateAttributeValue(from, null));
		AssetEntity copy = asset();
		// copy returns true when the source had a trap type to carry over; an untyped source gives
		// false and an empty template value.
		assertTrue(adapter.copy(from, copy, null, null));
		assertEquals(Optional.of(type), assigned(service, copy));
		AssetEntity fromTemplate = asset();
		adapter.applyTemplateAttributeValue(type, fromTemplate, null, null);
		assertEquals(Optional.of(type), assigned(service, fromTemplate));
		AssetEntity untyped = asset();
		assertFalse(adapter.copy(untyped, asset(), null, null));
		assertEquals(Optional.empty(), adapter.getTemplateAttributeValue(untyped, null));
	}

	@Test
	void servicesShareOneConnectionAndReleaseIt() throws Exception {
		// A concurrent set, because the handler adds to it on the server's threads while the test
		// thread reads it at the end.
		Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
		// Bound to loopback on a free port; a backlog of 0 leaves the backlog to the system
		// default.
		HttpServer counting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// HttpServer contexts match by path prefix, so requests to /api/traptypes/{id} land in
		// this handler as well.
		counting.createContext("/api/traptypes", ex -> {
			// A kept-alive connection keeps its client port, so the number of distinct ports
			// counts the connections used.
			clientPorts.add(ex.getRemoteAddress().getPort());
			// The request body is read to the end so the connection can carry the next request.
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// The fixed length 2 matches the two bytes of "[]", an empty JSON array, so the client
			// can read the whole reply without the connection closing.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("[]".getBytes());
			ex.close();
		});
		counting.start();
		// This is the address set in startServer, so it is never null here; System.setProperty
		// would throw on a null value.
		String previous = System.getProperty("tkap-db.server");
		System.setProperty("tkap-db.server", "127.0.0.1:" + counting.getAddress().getPort());
		try {
			// more updates than one connection pool holds: each response must give its connection back
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				// Sixty fresh services make 120 requests. A connection that is never released
				// would block, and the preemptive timeout turns that hang into a failure.
				for (int i = 0; i < 60; i++) {
					TrapTypeService service = new TrapTypeService();
					service.updateTrapType(new TrapTypeDTO(1, "Acme", "B", TrapTypeCategory.BALL_FLOAT));
					assertEquals(List.of(), service.getTrapTypes());
				}
			});
		} finally {
			System.setProperty("tkap-db.server", previous);
			counting.stop(0);
		}
		assertEquals(1, clientPorts.size()); // one connection for all services
	}

	@Test
	void unreachableServerGivesNothing() {
		String server = System.getProperty("tkap-db.server");
		// Nothing is expected to listen on loopback port 1, so connections are refused.
		System.setProperty("tkap-db.server", "127.0.0.1:1");
		try {
			TrapTypeService service = new TrapTypeService();
			// A failed connection shows up as an empty list or an empty Optional, never as an
			// exception.
			assertEquals(List.of(), service.getTrapTypes());
			assertEquals(Optional.empty(), service.createTrapType("Acme", "X", TrapTypeCategory.UNKNOWN));
			assertEquals(Optional.empty(), service.getAssignedTrapType(UUID.randomUUID().toString()));
		} finally {
			System.setProperty("tkap-db.server", server);
		}
	}
}
