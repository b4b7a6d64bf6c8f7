/*
 * Turns the internal log on and off by creating the per-pid trigger file and re-reading Config
 * each time. It checks that only lines logged while the log is on reach the log directory.
 */
package com.duowan.sysop.hawk.metrics.client2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The internal log file is written only while the per-pid trigger file switches it on.
 */
public class InternalLogTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Collects every file below the log directory, since the log may be written into a
	 * subdirectory.
	 */
	static void files(File f, List<File> out) {
		for (File c : f.listFiles())
			if (c.isFile())
				out.add(c);
			else
				files(c, out);
	}

	@Test
	public void logFileFollowsTheTriggerFile() throws Exception {
		Config.getConf();
		Thread.sleep(20);
		InternalLog log = new InternalLog(dir.getRoot().getPath(), null);
		File trigger = new File(String.format("/tmp/hawkeye_metrics_%d.log", Utils.getPid()));
		try {
			Config conf = new Config();
			assertFalse(conf.useLogFacility);
			log.onoff(conf.useLogFacility);
			log.info1("while off");
			log.flushLog();
			List<File> written = new ArrayList<File>();
			files(dir.getRoot(), written);
			assertTrue(written.isEmpty());

			// An empty trigger file is enough to turn logging on.
			ConfigTest.write(trigger.getPath(), "");
			Thread.sleep(20);
			conf = new Config();
			assertTrue(conf.useLogFacility);
			log.onoff(conf.useLogFacility);
			log.info1("while on");
			log.flushLog();
			written.clear();
			files(dir.getRoot(), written);
			String text = new String(Files.readAllBytes(written.get(0).toPath()), "UTF-8");
			assertTrue(text, text.contains("while on"));
			// The line logged while off was dropped, not held back until logging came on.
			assertFalse(text, text.contains("while off"));
		} finally {
			trigger.delete();
		}
	}
}
