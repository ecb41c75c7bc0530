/*
 * A Hibernate integrator that swaps the merge listener for one that runs the normal merge first.
 * That listener then copies the id of the managed result into the caller's original instance if
 * that instance still had id 0.
 */
package de.selsavel.server.data.mass.jpa.entities;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.internal.DefaultMergeEventListener;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.MergeContext;
import org.hibernate.event.spi.MergeEvent;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Makes merge hand the generated id of a new entity back to the merged instance. Callers keep
 * working with their own (detached) instances and merge them again, e.g. a gallery after each
 * added media; without the id, every merge would store those new entities once more.
 */
public class MergeIdWriteBack implements Integrator {

	@Override
	public void integrate(Metadata metadata, BootstrapContext bootstrapContext,
		SessionFactoryImplementor sessionFactory) {
		// setListeners replaces the registered merge listeners, so Listener alone handles MERGE
		// and must run the default behaviour itself.
		sessionFactory.getServiceRegistry().getService(EventListenerRegistry.class)
			.setListeners(EventType.MERGE, new Listener());
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		// nothing to release
	}

	private static class Listener extends DefaultMergeEventListener {

		@Override
		public void onMerge(MergeEvent event, MergeContext copiedAlready) {
			// The default merge runs first; with IDENTITY ids the new row is inserted then, so the
			// result already carries its id.
			super.onMerge(event, copiedAlready);
			// An id already set is never overwritten, and only AbstractEntity instances are
			// touched.
			if (event.getOriginal() instanceof AbstractEntity original && original.id == 0
				&& event.getResult() instanceof AbstractEntity result) {
				original.id = result.getId();
			}
		}
	}
}
