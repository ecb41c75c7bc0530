/*
 * Builds the server's Spring context: an H2 connection pool feeds one Hibernate
 * EntityManagerFactory, which serves both the Spring Data repositories and the DAOs. The DAOs open
 * their own entity managers from it. The component scan registers only classes annotated with
 * @Service.
 */
package de.selsavel.server.config;

import de.selsavel.server.data.mass.jpa.entities.MergeIdWriteBack;

import jakarta.persistence.EntityManagerFactory;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.hibernate.jpa.boot.spi.IntegratorProvider;
import org.hibernate.jpa.boot.spi.JpaSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.stereotype.Service;

import config.AppConfig;

/**
 * The Spring configuration: the H2 database (AppConfig setting db.url), one JPA
 * EntityManagerFactory (Hibernate) shared by the Spring Data repositories and the DAOs, and the
 * {@link Service} beans of the server.
 */
@Configuration
@EnableJpaRepositories(basePackages = "de.selsavel.server.data.mass.jpa.repositories")
@ComponentScan(basePackages = "de.selsavel.server", useDefaultFilters = false,
	includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = Service.class))
public class SpringConfig {

	/**
	 * Used when AppConfig has no db.url; the relative file path resolves against the process's
	 * working directory.
	 */
	public static final String DEFAULT_DB_URL = "jdbc:h2:file:./data/selsavel";

	/**
	 * The pool's dispose method is called when the context shuts down, which closes its pooled
	 * connections.
	 */
	@Bean(destroyMethod = "dispose")
	public JdbcConnectionPool dataSource() {
		return JdbcConnectionPool.create(AppConfig.get().get("db.url", DEFAULT_DB_URL), "sa", "");
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
		LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		factory.setPackagesToScan("de.selsavel.server.data.mass.jpa.entities");
		// With hbm2ddl "update", Hibernate adapts the schema to the entities at start-up. The
		// integrator provider registers MergeIdWriteBack in Hibernate's bootstrap.
		factory.setJpaPropertyMap(Map.of(
			"hibernate.hbm2ddl.auto", "update",
			"hibernate.timezone.default_storage", "NATIVE",
			JpaSettings.INTEGRATOR_PROVIDER, (IntegratorProvider) () -> List.of(new MergeIdWriteBack())));
		return factory;
	}

	@Bean
	public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		// Serves Spring-managed transactions such as those of the repositories; the DAOs begin and
		// commit their own EntityTransactions instead.
		return new JpaTransactionManager(entityManagerFactory);
	}
}
