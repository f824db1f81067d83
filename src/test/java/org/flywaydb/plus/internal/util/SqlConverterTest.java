/*
 * Checks that replacePlaceholders hands SQL to convert only when it has non-blank text. Empty or
 * whitespace-only input comes back unchanged, and null throws NullPointerException.
 */
package org.flywaydb.plus.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SqlConverterTest {

	@Test
	public void convertsOnlySqlWithText() {
		SqlConverter converter = new SqlConverter() {
			@Override
			protected String convert(String sql) {
				return "converted";
			}
		};
		assertEquals("converted", converter.replacePlaceholders("SELECT 1"));
		assertEquals("", converter.replacePlaceholders(""));
		assertEquals(" \n\t", converter.replacePlaceholders(" \n\t"));
		assertThrows(NullPointerException.class, () -> converter.replacePlaceholders(null));
	}
}
