/*
 * Creates at most one Spring context at a time from SpringConfig, lazily, and keeps it in a static
 * field. Both methods synchronize on the class, so concurrent first calls build just one context.
 */
package de.selsavel.server;

import de.selsavel.server.config.SpringConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Hands out the Spring beans of the server. The context (with the database) is started the first
 * time a bean is asked for.
 */
public final class SpringContext {

	private static AnnotationConfigApplicationContext context;

	private SpringContext() {
	}

	public static synchronized <T> T getBean(Class<T> type) {
		if (context == null) {
			// Hibernate logs through slf4j like the rest of the program.
			if (System.getProperty("org.jboss.logging.provider") == null) {
				// Set only when unset, so a value given with -D wins; it must be set before the
				// context starts.
				System.setProperty("org.jboss.logging.provider", "slf4j");
			}
			context = new AnnotationConfigApplicationContext(SpringConfig.class);
		}
		return context.getBean(type);
	}

	/**
	 * Shuts the context and the database connections down; the next getBean starts a new one.
	 */
	public static synchronized void close() {
		if (context != null) {
			context.close();
			// Clearing the field is what lets a later getBean start a fresh context.
			context = null;
		}
	}
}
