/*
 * Tests FlywayBuilder, which turns one set of settings plus several named data sources into a list
 * of Flyway instances, one per schema. The tests cover migration with converted SQL on each
 * schema's own database, the settings each built instance carries, and the calls the builder
 * refuses.
 */
package org.flywaydb.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.flywaydb.core.CustomFlyway;
import org.flywaydb.core.Flyway;
import org.flywaydb.plus.example.Example.BracketConverter;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class FlywayBuilderTest {

	/**
	 * Each distinct name gives a separate in-memory H2 database that outlives its connections, so
	 * later queries see what migrate() left behind.
	 */
	private static DataSource h2(String name) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		return dataSource;
	}

	/**
	 * Reads the first column of the first row only, so the query must return at least one row; the
	 * connection and result set are closed on return.
	 */
	private static int count(DataSource dataSource, String sql) throws Exception {
		try (Connection connection = dataSource.getConnection(); ResultSet result = connection.createStatement().executeQuery(sql)) {
			result.next();
			return result.getInt(1);
		}
	}

	@Test
	public void migratesEachSchemaWithConvertedSqlOnItsOwnDatabase() throws Exception {
		DataSource a = h2("convertA");
		DataSource b = h2("convertB");
		FlywayBuilder builder = new FlywayBuilder();
		builder.setSqlConverter(new BracketConverter());
		builder.addDataSource("A", a);
		builder.addDataSource("B", b);
		// Each instance is expected to apply two migrations on its own database after
		// BracketConverter rewrites the SQL.
		for (Flyway flyway : builder.build()) {
			assertEquals(2, flyway.migrate());
		}
		// Each database should hold only one of the two tables, PERSON or CITY, so the count is 1
		// on both databases rather than 2.
		String tables = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('PERSON', 'CITY')";
		assertEquals(1, count(a, tables));
		assertEquals(1, count(a, "SELECT COUNT(*) FROM A.PERSON WHERE NAME = 'Ada'"));
		assertEquals(1, count(b, tables));
		assertEquals(1, count(b, "SELECT COUNT(*) FROM B.CITY WHERE NAME = 'Oslo'"));
	}

	@Test
	public void buildsOneInstancePerSchemaWithTheBuilderSettings() {
		// A builder with no data sources builds an empty list.
		assertTrue(new FlywayBuilder().build().isEmpty());

		DataSource replaced = h2("replaced");
		BracketConverter converter = new BracketConverter();
		FlywayBuilder builder = new FlywayBuilder();
		builder.setLocations(Arrays.asList("filesystem:migrations"));
		builder.setPlaceholders(Collections.singletonMap("key", "value"));
		builder.setTable("history");
		builder.setSqlConverter(converter);
		builder.setIgnoreFailedFutureMigration(true);
		builder.setSqlMigrationPrefixSeparator("-");
		builder.addDataSource("B", h2("first"));
		builder.addDataSource("A", h2("second"));
		// Re-adding "B" replaces its data source but keeps its place. The list therefore stays in
		// first-added order, B then A, as the index checks below assume.
		builder.addDataSource("B", replaced);

		List<Flyway> flyways = builder.build();
		assertEquals(2, flyways.size());
		assertEquals("A", flyways.get(1).getSchemas()[0]);
		CustomFlyway flyway = (CustomFlyway) flyways.get(0);
		assertEquals(Arrays.asList("B"), Arrays.asList(flyway.getSchemas()));
		assertSame(replaced, flyway.getDataSource());
		assertEquals(Arrays.asList("filesystem:migrations"), Arrays.asList(flyway.getLocations()));
		assertEquals("value", flyway.getPlaceholders().get("key"));
		assertEquals("history", flyway.getTable());
		assertSame(converter, flyway.getSqlConverter());
		// The builder had this flag set to true, yet the built instance is expected to report
		// false.
		assertFalse(flyway.isIgnoreFailedFutureMigration());
		// The prefix is built from the schema name, the separator and "V". For schema "B" with
		// separator "-", this gives "B-V".
		assertEquals("B-V", flyway.getSqlMigrationPrefix());
	}

	@Test
	public void refusesSharedDataSourceAndCommands() {
		final FlywayBuilder builder = new FlywayBuilder();
		// Both setDataSource overloads are refused, so the only way to supply data sources is per
		// schema.
		assertRefused("Use 'addDataSource' method", () -> builder.setDataSource(h2("shared")));
		assertRefused("Use 'addDataSource' method", () -> builder.setDataSource("jdbc:h2:mem:shared", "sa", ""));
		// Every command method is refused on the builder itself; commands run only on the
		// instances from build().
		assertRefused("Use 'build' method", builder::migrate);
		assertRefused("Use 'build' method", builder::validate);
		assertRefused("Use 'build' method", builder::clean);
		assertRefused("Use 'build' method", builder::info);
		assertRefused("Use 'build' method", builder::baseline);
		assertRefused("Use 'build' method", builder::repair);
	}

	/**
	 * Requires an UnsupportedOperationException whose message matches exactly, not just any
	 * failure.
	 */
	private static void assertRefused(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(UnsupportedOperationException.class, call).getMessage());
	}
}
