/*
 * Checks how Cluster turns a host pattern into nodes: the last bracket expands numbers and
 * inclusive ranges, while plain names pass through unchanged.
 */
package com.galvitor.ycsb.ssh;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClusterTest {

	@SuppressWarnings("unchecked")
	private static List<String> nodes(String hosts) throws Exception {
		// Reads the private clusterNodes field by reflection, so renaming it breaks these tests.
		Field field = Cluster.class.getDeclaredField("clusterNodes");
		field.setAccessible(true);
		return (List<String>) field.get(new Cluster(hosts));
	}

	@Test
	public void parsesRangesListsAndSingleHosts() throws Exception {
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.7"), nodes("127.0.0.[1-3,7]"));
		// Only the final bracket expands; "[a]" stays literal and the space after the comma is
		// accepted.
		assertEquals(Arrays.asList("node[a]9", "node[a]10", "node[a]12"), nodes("node[a][9-10, 12]"));
		assertEquals(Arrays.asList("db.example.org"), nodes("db.example.org"));
		assertEquals(Arrays.asList("127.0.0.1"), nodes("127.0.0.1"));
		// A descending range gives an empty list rather than an error.
		assertEquals(Arrays.asList(), nodes("127.0.0.[3-1]"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsARangeThatIsNotANumber() {
		new Cluster("node[a-b]");
	}
}
