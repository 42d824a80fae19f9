/*
 * Checks RegexParser on a StringBuilder passed as Object. getList returns each capture-group match
 * in order, repeats included. getSet drops repeats and keeps the order in which values are first
 * seen. getOne returns the whole first match, or null when nothing matches.
 */
package com.qualeria.readers.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegexParserTest {

	@Test
	void answersFromARegularExpression() {
		RegexParser parser = new RegexParser();
		Object text = new StringBuilder("cpu=10 mem=20 cpu=30 cpu=10");
		assertEquals(List.of("10", "30", "10"), parser.getList("cpu=(\\d+)", text));
		assertEquals(List.of("10", "30"), parser.getSet("cpu=(\\d+)", text));
		assertEquals("mem=20", parser.getOne("mem=\\d+", text));
		assertNull(parser.getOne("disk=\\d+", "cpu=10"));
	}
}
