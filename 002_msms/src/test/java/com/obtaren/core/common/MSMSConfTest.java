package com.obtaren.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSMSConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String previousHome;

	@Before
	public void pointServerHomeAtTempDir() throws IOException {
		previousHome = System.getProperty("msms.server.home");
		File conf = tmp.newFolder("conf");
		Writer w = new FileWriter(new File(conf, "msms.properties"));
		w.write("pool_size = 7\n");
		w.close();
		System.setProperty("msms.server.home", tmp.getRoot().getPath());
	}

	@After
	public void restoreServerHome() {
		if (previousHome == null) {
			System.clearProperty("msms.server.home");
		} else {
			System.setProperty("msms.server.home", previousHome);
		}
	}

	@Test
	public void settingsFileDefaultsAndCustomizedValueAcrossReload() {
		MSMSConf conf = MSMSConf.getConf();
		assertEquals(7, conf.getPropertyAsInt("pool_size", 100));
		assertEquals(42L, conf.getPropertyAsLong("absent_key", 42L));

		assertTrue(MSMSConf.saveCustomizedConf("msms_uid", "uid-1"));
		MSMSConf reloaded = new MSMSConf();
		assertEquals("uid-1", reloaded.getProperty("msms_uid"));
		assertEquals(7, reloaded.getPropertyAsInt("pool_size", 100));
	}
}
