/*
 * Command-line demo that gives each schema named after the migration location its own in-memory H2
 * database. Each database is migrated with bracket conversion, then its applied count and each
 * migration's version, description and state are printed.
 */
package org.flywaydb.plus.example;

import java.util.Arrays;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.plus.FlywayBuilder;
import org.flywaydb.plus.internal.util.SqlConverter;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Migrates each named schema on its own in-memory H2 database, converting bracketed identifiers.
 */
public class Example {

	/**
	 * Rewrites bracketed identifiers such as [name] into "name".
	 */
	public static class BracketConverter extends SqlConverter {
		@Override
		protected String convert(String sql) {
			// Only word characters may sit inside the brackets. "[name]" becomes "\"name\"", but
			// "[first name]" stays unchanged because of the space.
			return sql.replaceAll("\\[(\\w+)\\]", "\"$1\"");
		}
	}

	public static void main(String[] args) {
		// Needs a location and at least one schema; with fewer arguments it prints usage and exits
		// with status 2.
		if (args.length < 2) {
			System.err.println("Usage: Example <location> <schema>...");
			System.exit(2);
		}
		FlywayBuilder builder = new FlywayBuilder();
		builder.setLocations(Arrays.asList(args[0]));
		builder.setSqlConverter(new BracketConverter());
		for (String schema : Arrays.asList(args).subList(1, args.length)) {
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL("jdbc:h2:mem:" + schema + ";DB_CLOSE_DELAY=-1");
			builder.addDataSource(schema, dataSource);
		}
		for (Flyway flyway : builder.build()) {
			int applied = flyway.migrate();
			// Each built instance carries a single schema, so element 0 is the name passed on the
			// command line.
			System.out.println(flyway.getSchemas()[0] + ": " + applied + " applied");
			for (MigrationInfo info : flyway.info().all()) {
				System.out.println("  " + info.getVersion() + " " + info.getDescription() + " " + info.getState());
			}
		}
	}
}
