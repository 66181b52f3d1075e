/*
 * Checks that RhinoJS gives values for valid script and JSON, null for broken input and an empty
 * list for broken metadata. It checks that ThreadSafeFileIO never lets a reader see a half-written
 * file while other threads overwrite it, and that it appends and reads a missing file as null. It
 * also checks how RegExpMap chooses between plain and regex keys and how it hands a value out only
 * once.
 */
package net.sf.torlevia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.playback.ApplicationType;

/**
 * L4: RhinoJS on good and broken input. L5: ThreadSafeFileIO from several threads, RegExpMap.
 */
public class RhinoAndConcurrencyTest {
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void rhinoGivesTheValuesOfItsInputAndNullOrNothingForBrokenInput() {
		RhinoJS rhino = new RhinoJS();
		assertEquals("2-4", rhino.execute("[1, 2].map(function (x) { return x * 2; }).join('-')"));
		// An unfinished expression gives null instead of throwing.
		assertNull(rhino.execute("(1 +"));
		assertEquals("[1,\"a\",{\"b\":2}]", rhino.concatJSONArrays("[1, \"a\"]", "[{\"b\": 2}]"));
		assertNull(rhino.concatJSONArrays("[1", "[2]"));
		NativeObject o = (NativeObject) RhinoJS.parseJSON("{\"a\": [1, \"x\"], \"b\": null}");
		assertEquals("x", ((NativeArray) o.get("a")).get(1));
		assertNull(RhinoJS.parseJSON("{\"a\": "));
		List<MetadataObject> metadata = rhino.loadMetadata("[{\"name\": \"q\", \"qn\": \"textbox\", \"tag\": \"INPUT\", \"attributes\": [\"id\", \"name\"],"
				+ " \"action\": \"setValue\", \"itemCount\": 3, \"since\": [\"1\", \"2\"]}, {\"name\": \"b\", \"value\": null}]", ApplicationType.WEB);
		assertEquals(2, metadata.size());
		MetadataObject q = metadata.get(0);
		assertEquals("q textbox INPUT setValue 3", q.getName() + " " + q.getClassName() + " " + q.getTag() + " " + q.getAction() + " " + q.getItemCount());
		assertArrayEquals(new String[] { "id", "name" }, q.getAttributes());
		assertArrayEquals(new String[] { "1", "2" }, q.getSince());
		// A missing "since" is expected to become three "NA" entries.
		assertArrayEquals(new String[] { "NA", "NA", "NA" }, metadata.get(1).getSince());
		assertNull(metadata.get(1).getValue());
		assertEquals(ApplicationType.WEB, metadata.get(1).getApplicationType());
		// Truncated metadata gives an empty list, not null.
		assertTrue(rhino.loadMetadata("[{\"name\": ", ApplicationType.WEB).isEmpty());
	}

	@Test
	void threadsNeverReadAHalfWrittenFile(@TempDir Path dir) throws Exception {
		String path = dir.resolve("shared.txt").toString();
		// Long texts make each write slow enough to overlap with reads. A read equal to neither
		// text would be a torn read.
		String[] contents = { "a".repeat(300000), "b".repeat(300000) };
		ThreadSafeFileIO io = ThreadSafeFileIO.getInstance();
		assertTrue(io.writeFile(path, contents[0]));
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		// Even-numbered threads write the two texts in turn and odd-numbered threads read, 40
		// times each.
		for (int t = 0; t < 8; t++) {
			final int n = t;
			results.add(pool.submit(() -> {
				// Every thread must get the same instance, or the locking would not be shared.
				assertSame(io, ThreadSafeFileIO.getInstance());
				for (int i = 0; i < 40; i++) {
					if (n % 2 == 0) {
						io.writeFile(path, contents[i % 2]);
					} else {
						String read = io.readFile(path);
						if (!read.equals(contents[0]) && !read.equals(contents[1])) {
							return false;
						}
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			// get waits for each task and rethrows a failed assertion from inside it, wrapped in
			// an ExecutionException.
			assertTrue(result.get(), "a torn read");
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
		io.writeFile(path, "x");
		// The true flag appends, so "x" then "y" reads as "xy".
		io.writeFile(path, "y", true);
		assertEquals("xy", io.readFile(path));
		assertNull(io.readFile(dir.resolve("missing.txt").toString()));
	}

	@Test
	void regExpMapFindsByPlainAndRegexKeysInOrderAndHandsOutOnce() {
		RegExpMap<String> map = new RegExpMap<String>();
		map.put("login", "plain");
		map.put("/^log/", "regex");
		map.put("/out$/", "out");
		map.put("login", "plain2");
		// The second put for "login" replaced the first. The plain key wins even though /^log/
		// also matches.
		assertEquals("plain2", map.get("login"));
		// Both regex keys match "logout", and the one put first gives its value.
		assertEquals("regex", map.get("logout"));
		assertEquals("out", map.get("checkout"));
		assertNull(map.get("signup"));
		// With false, each matching value is handed out once: first "regex", then "out", then
		// null.
		assertEquals("regex", map.get("logout", false));
		assertEquals("out", map.get("logout", false));
		assertNull(map.get("logout", false));
		assertEquals(List.of("plain2"), map.values());
	}
}
