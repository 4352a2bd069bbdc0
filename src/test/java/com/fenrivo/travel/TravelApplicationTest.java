/*
 * Checks that TravelApplication, which Robolectric creates from the manifest, reports an exception
 * that goes uncaught on a background thread. The report reaches the local ContentServer, which
 * stores it as a file under storeDir/reports. The test then finds the report by its message and
 * checks that it starts as a JSON object.
 */
package com.fenrivo.travel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TravelApplicationTest {

	@Test
	public void uncaughtExceptionSendsJsonReportToReportServer() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TravelApplication);
		ContentServer server = ContentServer.start();
		try {
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("map thread crashed");
			});
			crashing.start();
			// join returns after the thread's uncaught-exception handling has run, but the report
			// may still be on its way, so the result is polled for.
			crashing.join();

			File reports = new File(server.storeDir, "reports");
			// reports of earlier tests' crashes may arrive too
			Wait.until(() -> !report(reports).isEmpty());
			// Only the first character is checked: the opening brace of a JSON object.
			assertTrue(report(reports).startsWith("{"));
		} finally {
			server.stop();
		}
	}

	/** The report of this test's crash, or "" while it has not arrived. */
	private static String report(File reports) {
		for (File file : reports.listFiles()) {
			try {
				String report = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				// The crash message singles out this test's report among any others stored in the
				// folder.
				if (report.contains("map thread crashed")) {
					return report;
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return "";
	}
}
