package coldfusion.util;

import coldfusion.log.CFLogs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Makes a self-signed key and certificate with the JDK's keytool, in the server's configuration directory. */
public class KeytoolUtils {

	/**
	 * Writes the key pair (RSA, ten years) under "${coldfusion.home}/runtime/conf/keystoreFileName", protected by
	 * password. Returns false, and logs keytool's output, when keytool fails.
	 */
	public boolean generateKeyAndCertificate(String dname, String keystoreFileName, String password) {
		String keystore = System.getProperty("coldfusion.home") + "/runtime/conf/" + keystoreFileName;
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-noprompt", "-alias", "server", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", dname, "-keystore", keystore, "-storepass", password,
				"-keypass", password).redirectErrorStream(true);
		try {
			Process p = pb.start();
			String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() == 0)
				return true;
			CFLogs.SERVER_LOG.error(output);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}
}
