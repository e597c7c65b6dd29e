/*
 * Prints the provider's name, version string, info and device, then its services, sorted and
 * deduplicated through a TreeSet. The same path given to the provider is also read as a Properties
 * file. The run fails if SHA256withRSA is not offered, or if that file's trimmed Device value
 * differs from the provider's device.
 */
package defaults;

import java.security.Provider;
import java.util.Properties;

/** Prints the provider's name, version, info, device address and the services it offers. */
public class prov_Info {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			Properties cfg = new Properties();
			try (java.io.FileInputStream in = new java.io.FileInputStream(args[0])) {
				cfg.load(in);
			}
			String device = provider.getCryptoServer().getDevice();
			System.out.println(provider.getName() + " " + provider.getVersionStr() + ": " + provider.getInfo() + "\nDevice: " + device);
			java.util.TreeSet<String> services = new java.util.TreeSet<>();
			for (Provider.Service s : provider.getServices())
				services.add("  " + s.getType() + " " + s.getAlgorithm());
			services.forEach(System.out::println);
			// getService returns null when the provider offers no such type and algorithm pair.
			if (provider.getService("Signature", "SHA256withRSA") == null || !cfg.getProperty("Device").trim().equals(device))
				throw new Exception("prov_Info: SHA256withRSA missing or device " + device + " is not the cfg's");
		} finally {
			provider.logoff();
		}
	}
}
