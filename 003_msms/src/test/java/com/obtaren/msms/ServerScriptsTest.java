/*
 * Copies the certificate-import script and the upgrade script into the shared server's bin/ once
 * per class. The tests then drive those scripts through RemoteMishmash calls, authenticated with
 * an admin UserAuthData that carries an access code. A PKCS12 key made by keytool must become the
 * HTTPS server certificate, and the same file opened with a wrong password must leave that
 * certificate in place. A zip holding version.properties must be accepted and logged under its
 * file name, while a plain text file must be rejected as not valid. Files are written straight
 * into the exported files folder and passed to the server by file name only.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.common.util.Pair;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.ICompatibilityAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripts of the server home's bin/, run by the server on files uploaded to its exported
 * files folder: import_certificate.sh and the installer stand-in upgrade.sh.
 */
public class ServerScriptsTest {

	private static final String P12_PASSWORD = "changeit";

	private static RemoteMishmash mishmash;
	/**
	 * One UserAuthData is shared by all tests; setUp gives it its access code before any call uses
	 * it.
	 */
	private static final UserAuthData admin = new UserAuthData("admin", "adminadmin");

	@BeforeClass
	public static void setUp() throws Exception {
		mishmash = TestServer.use();
		admin.setAccessCode("adminadmin");
		try (InputStream in = TestServer.class.getResourceAsStream("/bin/import_certificate.sh")) {
			// Files.copy without options throws if the target already exists, so this relies on
			// the server home holding no copy yet.
			Files.copy(in, new File(TestServer.home(), "bin/import_certificate.sh").toPath());
		}
		// the README's step: the installer stand-in is copied into bin/
		Files.copy(Paths.get("stubs/bin/upgrade.sh"), new File(TestServer.home(), "bin/upgrade.sh").toPath());
	}

	@Test
	public void serverCertificateIsImportedIntoTheHttpsKeyStore() throws Exception {
		MsAdminAuthentication.getInstance().generateKeystorePwd();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=msms.test", "-storetype", "PKCS12",
				"-keystore", uploaded("server.p12").getPath(), "-storepass", P12_PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());

		ScriptUtil.ScriptResult result = mishmash.importServerCertificate(admin, "server.p12", P12_PASSWORD);
		// On a successful import the script must exit with status 0; its output becomes the
		// failure message if it does not.
		assertEquals(result.getOutput(), Integer.valueOf(0), result.getExitStatus());
		assertEquals("CN=msms.test", serverCertificateSubject());

		result = mishmash.importServerCertificate(admin, "server.p12", "wrong");
		// A wrong password must give the FILE_NOT_VALID ordinal as the exit status and keep the
		// certificate from the first import.
		assertEquals(result.getOutput(), Integer.valueOf(ScriptUtil.ScriptResultCode.FILE_NOT_VALID.ordinal()), result.getExitStatus());
		assertEquals("CN=msms.test", serverCertificateSubject());
	}

	@Test
	public void upgradePackageIsCheckedAndLogged() throws Exception {
		// A zip with a single version.properties entry is the package that must come back with a
		// SUCCESS key.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(uploaded("msms-upgrade.zip")))) {
			zip.putNextEntry(new ZipEntry("version.properties"));
			zip.write("version=2\n".getBytes("UTF-8"));
		}
		Map<ICompatibilityAuth.UpgradeCode, String> result = mishmash.upgradeServer(admin, "msms-upgrade.zip");
		assertTrue(result.toString(), result.containsKey(ICompatibilityAuth.UpgradeCode.SUCCESS));
		assertTrue(mishmash.getLastUpgradeLogContents(admin), mishmash.getLastUpgradeLogContents(admin).contains("msms-upgrade.zip"));

		Files.write(uploaded("notes.txt").toPath(), "not a package".getBytes("UTF-8"));
		// Only the first key of the result map is compared.
		assertEquals(ICompatibilityAuth.UpgradeCode.FILE_NOT_VALID, mishmash.upgradeServer(admin, "notes.txt").keySet().iterator().next());
	}

	/** the file of the exported files folder that putExportedFileContents writes */
	private static File uploaded(String name) {
		return new File(MSMSConf.getExportedFilesDir(), name);
	}

	/** the subject of the key that the HTTPS server takes from its key store (its first alias) */
	private static String serverCertificateSubject() throws Exception {
		// left is the key store's path and right its password; the store is then loaded as JKS.
		Pair<String, String> keystoreParams = MsAdminAuthentication.getKeystoreAndPassword();
		KeyStore keystore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystoreParams.left)) {
			keystore.load(in, keystoreParams.right.toCharArray());
		}
		// aliases().nextElement() throws NoSuchElementException if the store is empty.
		return ((X509Certificate) keystore.getCertificate(keystore.aliases().nextElement())).getSubjectX500Principal().getName();
	}
}
