/*
 * Collects one data source per schema and builds a separate CustomFlyway for each, every one
 * carrying a copy of this builder's configuration. The inherited single data source setters and
 * the direct migration operations all throw, so callers register sources with addDataSource and
 * run operations on the list that build returns.
 */
package org.flywaydb.plus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.flywaydb.core.CustomFlyway;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfoService;
import org.springframework.beans.BeanUtils;

public class FlywayBuilder extends CustomFlyway {

	/**
	 * Keyed by schema name; adding a schema again replaces its data source, so each schema yields
	 * one Flyway, in insertion order.
	 */
	private Map<String, DataSource> dataSources = new LinkedHashMap<>();
	/**
	 * Defaults to the inherited migration separator as read when this builder is constructed.
	 */
	@Setter
	@Getter
	@NonNull
	private String sqlMigrationPrefixSeparator = getSqlMigrationSeparator();

	public void addDataSource(@NonNull String schema, @NonNull DataSource dataSource) {
		this.dataSources.put(schema, dataSource);
	}

	@Override
	public void setDataSource(DataSource dataSource) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'addDataSource' method");
	}

	@Override
	public void setDataSource(String url, String user, String password, String... initSqls) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'addDataSource' method");
	}

	public List<Flyway> build() {
		List<Flyway> flyways = new ArrayList<>();
		for (String schema : dataSources.keySet()) {
			CustomFlyway flyway = new CustomFlyway();
			// Copies readable and writable properties, including the converter, except
			// ignoreFailedFutureMigration.
			BeanUtils.copyProperties(this, flyway, "ignoreFailedFutureMigration");
			flyway.setSchemas(schema);
			flyway.setDataSource(dataSources.get(schema));
			// With separator "_" and prefix "V", schema "sales" gets prefix "sales_V", so each
			// schema only picks up scripts named for it.
			flyway.setSqlMigrationPrefix(schema + sqlMigrationPrefixSeparator + flyway.getSqlMigrationPrefix());
			flyways.add(flyway);
		}
		return flyways;
	}

	/**
	 * Every operation below throws, forcing use of the per-schema instances.
	 */
	public int migrate() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'build' method");
	}

	public void validate() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'build' method");
	}

	public void clean() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'build' method");
	}

	public MigrationInfoService info() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'build' method");
	}

	public void baseline() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'build' method");
	}

	public void repair() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Use 'build' method");
	}
}
