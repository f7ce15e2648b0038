/*
 * Runs MsAdminAuthentication in a child JVM with this JVM's classpath and msms.server.home set to
 * the TestHome root, so the tool works in the test's folder. GEN prints a keystore password and
 * stores it encrypted in data/msms_creds.properties, which this JVM reads back through CryptoUtil.
 * IMP gets a key and certificate made by keytool and written out as PEM files. CHK must then
 * accept a certificate valid for a year and exit with 255 for one that ends in 10 days.
 */
package com.obtaren.msms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import com.obtaren.msms.TestHome;

/**
 * The MsAdminAuthentication command line tool (GEN, IMP, CHK), run in its own JVM the way the
 * server scripts run it.
 */
public class MsAdminAuthenticationToolTest {

	/**
	 * Password of the PKCS12 file that keytool writes, used for both the store and the key.
	 */
	private static final String P12_PASSWORD = "changeit";

	@Rule
	public TestHome home = new TestHome();

	@Test
	public void generatedKeystorePasswordIsStoredForOtherProcesses() throws Exception {
		String output = run(0, "GEN");
		// Everything after the KeyStorePWD: label to the end of the output, trimmed.
		String printed = output.substring(output.indexOf("KeyStorePWD:") + "KeyStorePWD:".length()).trim();

		// another process (this JVM) decrypts it with the key file the tool left in the home
		assertEquals(printed, storedKeystorePassword());
	}

	@Test
	public void importedServerCertificateIsUsable() throws Exception {
		// The keystore that IMP writes and CHK reads, under the data folder.
		File keystore = new File(home.getRoot(), "data/.keystore");
		importCertificate(365, keystore);

		// The keystore IMP wrote must open as JKS with the password from the creds file.
		KeyStore imported = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			imported.load(in, storedKeystorePassword().toCharArray());
		}
		// The key is stored under the alias imported, not under keytool's alias server.
		assertTrue(imported.isKeyEntry("imported"));
		run(0, "CHK", keystore.getPath());
	}

	@Test
	public void certificateEndingSoonMustBeChanged() throws Exception {
		File keystore = new File(home.getRoot(), "data/.keystore");
		importCertificate(10, keystore);
		// CHK exits with 255 for the certificate that expires in 10 days.
		run(255, "CHK", keystore.getPath());
	}

	/** a key and certificate made by keytool, written as PEM files and imported with IMP */
	private void importCertificate(int validityDays, File keystore) throws Exception {
		File p12 = new File(home.getRoot(), "server.p12");
		// Runs keytool from the same java.home as this JVM; inheritIO sends its output to the test
		// log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", Integer.toString(validityDays),
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass",
				P12_PASSWORD, "-keypass", P12_PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore source = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			source.load(in, P12_PASSWORD.toCharArray());
		}
		// The private key's encoding goes under PRIVATE KEY and the certificate's DER under
		// CERTIFICATE.
		File key = writePem(new File(home.getRoot(), "server.key"), "PRIVATE KEY",
				source.getKey("server", P12_PASSWORD.toCharArray()).getEncoded());
		File cert = writePem(new File(home.getRoot(), "server.crt"), "CERTIFICATE",
				source.getCertificate("server").getEncoded());
		run(0, "IMP", key.getPath(), cert.getPath(), keystore.getPath());
	}

	private static File writePem(File file, String label, byte[] der) throws Exception {
		// The MIME encoder splits the Base64 body into lines of 76 characters separated by CRLF.
		String pem = "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END "
				+ label + "-----\n";
		Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	private String storedKeystorePassword() throws Exception {
		Properties creds = new Properties();
		try (InputStream in = new FileInputStream(new File(home.getRoot(), "data/msms_creds.properties"))) {
			creds.load(in);
		}
		// Decryption needs the key file the tool left in the home, which is why every run shares
		// the TestHome root.
		return CryptoUtil.getInstance().decrypt(creds.getProperty("keystorepwd"));
	}

	/** runs the tool in a new JVM with this home and checks its exit code */
	private String run(int expectedExitCode, String... args) throws Exception {
		// java from java.home, this JVM's classpath, the home as a system property, then the
		// tool's main class followed by its arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dmsms.server.home=" + home.getRoot().getPath(), MsAdminAuthentication.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout so a single read drains both and the child cannot stall on
		// a full error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, since waiting first could block a child whose
		// output fills the pipe.
		String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		if (exitCode != expectedExitCode) {
			// The failure message carries the exit code, the arguments and everything the tool
			// printed.
			fail("exit code " + exitCode + " of " + Arrays.toString(args) + ":\n" + output);
		}
		return output;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops at end of stream, when read returns -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
