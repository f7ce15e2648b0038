/*
 * Writes conf/msms.properties under the TestHome root and reads it through MSMSConf.getConf. It
 * then saves a customized value and checks that a freshly built MSMSConf sees both that value and
 * the file's setting.
 */
package com.obtaren.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.TestHome;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;

public class MSMSConfTest {

	@Rule
	public TestHome home = new TestHome();

	@Test
	public void settingsFileDefaultsAndCustomizedValueAcrossReload() throws Exception {
		Writer w = new FileWriter(new File(home.newFolder("conf"), "msms.properties"));
		w.write("pool_size = 7\n");
		w.close();

		MSMSConf conf = MSMSConf.getConf();
		// A present key is parsed, so 7 beats the default 100, while the missing key falls back to
		// 42.
		assertEquals(7, conf.getPropertyAsInt("pool_size", 100));
		assertEquals(42L, conf.getPropertyAsLong("absent_key", 42L));

		assertTrue(MSMSConf.saveCustomizedConf("msms_uid", "uid-1"));
		// A new instance reads again from the home, so it shows that the saved msms_uid outlives
		// the instance that saved it.
		MSMSConf reloaded = new MSMSConf();
		assertEquals("uid-1", reloaded.getProperty("msms_uid"));
		assertEquals(7, reloaded.getPropertyAsInt("pool_size", 100));
	}
}
