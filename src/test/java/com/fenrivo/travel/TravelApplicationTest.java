package com.fenrivo.travel;

import static org.junit.Assert.assertTrue;

import java.io.File;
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
			crashing.join();

			File reports = new File(server.storeDir, "reports");
			Wait.until(() -> reports.list().length > 0);
			String report = new String(Files.readAllBytes(reports.listFiles()[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(report.startsWith("{"));
			assertTrue(report.contains("map thread crashed"));
		} finally {
			server.stop();
		}
	}
}
