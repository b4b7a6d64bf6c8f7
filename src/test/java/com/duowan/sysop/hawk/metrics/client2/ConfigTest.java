/*
 * Checks how Config reads host ids, the ISP list and the uplink from the host agent's files. It
 * also checks that a refresh switches the uplink and reports the change, and that a per-pid bypass
 * file under /tmp sets the bypass link.
 */
package com.duowan.sysop.hawk.metrics.client2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

import com.duowan.sysop.hawk.metrics.client2.attribute.StringAttribute;

/**
 * Config read from the host agent's files and from the per-pid files under /tmp.
 */
public class ConfigTest {

	static void write(String path, String text) throws IOException {
		new File(path).getParentFile().mkdirs();
		FileWriter w = new FileWriter(path);
		w.write(text);
		w.close();
	}

	/**
	 * Removes a tree depth first, since File.delete fails on a directory that still has children.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	@Test
	public void hostAgentFilesGiveIdsIspAndUplinkAndARefreshHandsOnChanges() throws Exception {
		File home = new File("/home/dspeak");
		// the host agent's fixed paths: only where this test may create them and remove them again
		Assume.assumeTrue(!home.exists() && home.getParentFile().canWrite());
		try {
			write(Config.LINUX_HOSTINFO,
					"server_id=1024\nidc_id=2070\npri_group_id=10\narea_id=1013\nip_isp_list=203.0.113.5:CTL\n");
			write(Config.LINUX_TCP_PORT, "11002\n");
			write(Config.LINUX_UDP_PORT, "11003\n");
			Config c = new Config();
			assertEquals(1024, c.getServer_id());
			assertEquals(2070, c.getIdc_id());
			assertEquals(10, c.getPri_group_id());
			assertEquals(1013, c.getArea_id());
			assertEquals("CTL:", c.getIsplist());
			assertTrue(c.getUplink().isUseTcp());
			// With both port files present, the uplink uses TCP on the port from the TCP file.
			assertEquals("127.0.0.1:11002/tcp", c.getUplink().toString());

			// the refresh the reporting thread runs every 5 minutes
			write(Config.LINUX_HOSTINFO,
					"server_id=1024\nidc_id=2070\npri_group_id=10\narea_id=1013\nip_isp_list=203.0.113.222:CNC\n");
			// Without the TCP port file, the refreshed uplink falls back to UDP on the port from
			// the UDP file.
			new File(Config.LINUX_TCP_PORT).delete();
			Config old = new Config(c);
			c.refresh();
			assertEquals("127.0.0.1:11003/udp", c.getUplink().toString());
			assertTrue(c.checkConfChanged(old));
			// The new ISP list is published as a process-wide "isp" attribute on the schema tree.
			assertEquals(Arrays.asList(new StringAttribute("isp", (short) -4074, "CNC:")),
					SchemaDataTree.procAttrs.toList());
		} finally {
			delete(home);
		}
	}

	@Test
	public void bypassFileCreatedAfterStartupPointsTheBypassLink() throws Exception {
		// Config is started first and the test waits, so the bypass file appears only after
		// startup.
		Config.getConf();
		Thread.sleep(20);
		String file = String.format("/tmp/hawkeye_metrics_%d.bypass", Utils.getPid());
		write(file, "127.0.0.1:18999\n");
		Thread.sleep(20);
		try {
			Config c = new Config();
			assertEquals("127.0.0.1:18999/tcp", c.getBypass().toString());
			assertTrue(c.getBypass().isEnabled());
		} finally {
			new File(file).delete();
		}
		// Once the file is gone, a new Config has the bypass disabled.
		assertFalse(new Config().getBypass().isEnabled());
	}
}
