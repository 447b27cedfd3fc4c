/*
 * Checks that the app's crash handler posts an uncaught exception to the server's errorMessages
 * and then passes it on. A recording handler is made the default before init, so the crash handler
 * hands on to it. The recorder looks up the report at the moment it is called, which shows the
 * post came first. The finally block restores the crash handler as the default.
 */
package com.torviria.weishang.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torviria.weishang.common.CrashHandler;

/** J34: an uncaught exception is reported to the server, then handed to the default handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AccountTestBase {

	@Test
	public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
		// MyApplication installed the handler when the app started
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		// A unique marker keeps reports left by other runs from matching.
		String marker = "boom-" + System.nanoTime();
		List<Throwable> handedOn = new CopyOnWriteArrayList<>();
		// A one-element array lets the lambda set the report it finds.
		Map<String, Object>[] report = new Map[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			// the report is posted before the default handler (which ends the process on a phone) takes over
			synchronized (store) {
				report[0] = store.where("errorMessages", m -> String.valueOf(m.get("content")).contains(marker))
						.stream().findFirst().orElse(null);
			}
			handedOn.add(e);
		});
		// Called after the recorder is installed, so the recorder becomes the handler this one
		// hands on to.
		CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException(marker);
			});
			worker.start();
			// Joining waits for the whole handler chain, which runs on the worker thread before
			// that thread ends.
			worker.join();
			assertEquals(marker, handedOn.get(0).getMessage());

			assertNotNull(report[0]);
			String[] lines = String.valueOf(report[0].get("content")).split("\n");
			assertEquals("java.lang.IllegalStateException: " + marker, lines[0]);
			// The report holds the exception line plus at most seven frame lines.
			assertTrue(lines.length > 1 && lines.length <= 8);
			// The first frame is the lambda body that threw, and that body belongs to this test
			// class.
			assertTrue(lines[1], lines[1].startsWith(CrashReportTest.class.getName() + "  method is "));
			assertEquals("Android", report[0].get("phoneType"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
		}
	}
}
