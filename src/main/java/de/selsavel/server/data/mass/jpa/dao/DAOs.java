/*
 * Creates a DAO by reflection, runs one piece of work with it and closes it with
 * try-with-resources, even when the work throws. Anything the work returns must not need the DAO's
 * entity manager later, because it is already closed.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Opens a DAO of the given class, hands it to the work and closes it again.
 */
public final class DAOs {

	private DAOs() {
	}

	public static <D extends AbstractDAO, R> R with(Class<D> type, CustomerManager realm, Function<D, R> work) {
		try (D dao = create(type, realm, true)) {
			return work.apply(dao);
		}
	}

	/**
	 * For DAOs without a realm, e.g. UserDAO.
	 */
	public static <D extends AbstractDAO, R> R with(Class<D> type, Function<D, R> work) {
		// Uses the no-argument constructor.
		try (D dao = create(type, null, false)) {
			return work.apply(dao);
		}
	}

	public static <D extends AbstractDAO> void consumeWith(Class<D> type, CustomerManager realm, Consumer<D> work) {
		try (D dao = create(type, realm, true)) {
			work.accept(dao);
		}
	}

	private static <D extends AbstractDAO> D create(Class<D> type, CustomerManager realm, boolean withRealm) {
		try {
			// Needs a public constructor taking exactly one CustomerManager, such as
			// AttributeDAO(CustomerManager), or a public no-argument one.
			return withRealm ? type.getConstructor(CustomerManager.class).newInstance(realm)
				: type.getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			// A runtime exception thrown by the constructor is rethrown unwrapped, so callers see
			// the original error.
			if (e.getCause() instanceof RuntimeException runtime) {
				throw runtime;
			}
			throw new IllegalStateException("cannot open " + type.getSimpleName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			// Covers a missing constructor or a class that cannot be instantiated.
			throw new IllegalStateException("cannot open " + type.getSimpleName(), e);
		}
	}
}
