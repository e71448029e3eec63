package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Snowflake ids of UniqueID / SequenceGenerator, and the older time+queue+host ids of a UniqueID instance. */
class IdGeneratorsTest {

	@Test
	void snowflakeIdsIncreaseAndCarryTimeAndNode() {
		long last = 0;
		for (int i = 0; i < 500; i++) {
			long id = UniqueID.getUniqueID();
			assertTrue(id > last);
			last = id;
		}
		SequenceGenerator generator = new SequenceGenerator(77);
		long first = generator.nextId();
		long[] parts = generator.parseId(first);
		assertEquals(77, parts[1]);
		assertTrue(Math.abs(parts[0] - System.currentTimeMillis()) < 5000);
		assertTrue(generator.nextId() > first);
		assertThrows(IllegalArgumentException.class, () -> new SequenceGenerator(70000));
	}

	@Test
	void instanceIdsEndWithTheHostId() {
		UniqueID uniqueID = new UniqueID();
		uniqueID.setHostId("120");
		assertTrue(String.valueOf(uniqueID.getId(false)).endsWith("120"));
		List<Long> ids = uniqueID.getIdArray(100, false);
		assertEquals(100, new HashSet<>(ids).size());
	}
}
