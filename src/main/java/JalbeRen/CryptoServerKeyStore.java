/*
 * Presents the CryptoServer's named key objects as a KeyStore. Each alias is looked up on the
 * device when asked for, and the private type helper decides the kind: secret type is a key entry,
 * data type a certificate entry, anything else neither. Writes reach the device at once through
 * storeKey or a clear import, so load and store have nothing to do, and passwords are ignored
 * throughout.
 */
package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * KeyStore "CryptoServer": its entries live on the device by name. Secret-key entries are keys
 * of type 8; certificate entries are data objects holding the certificate's encoding. load and
 * store need no file.
 */
public class CryptoServerKeyStore extends KeyStoreSpi {

	private final CryptoServerProvider provider;

	CryptoServerKeyStore(CryptoServerProvider provider) {
		Log.log("T: enter...");
		this.provider = provider;
	}

	/**
	 * Gives 0 for a missing key or unreadable attributes, so lookups of unknown aliases simply
	 * miss.
	 */
	private int type(String alias) {
		CryptoServerCXI_2.Key key = provider.cs.findKey(alias);
		try {
			return key == null ? 0 : key.getAttributes().getType();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		Log.log("T: enter...");
		if (type(alias) != CryptoServerCXI_2.KEY_TYPE_SECRET)
			return null;
		CryptoServerCXI_2.Key key = provider.cs.findKey(alias);
		try {
			CryptoServerCXI_2.KeyAttributes attr = key.getAttributes();
			// AES maps to "AES", any other non-DES code to "Generic", and DES to "DES" at 56 bits
			// or "DESede" at any other size, matching the sizes the key generator sets.
			String algorithm = attr.getAlgo() == CryptoServerCXI_2.KEY_ALGO_AES ? "AES"
					: attr.getAlgo() != CryptoServerCXI_2.KEY_ALGO_DES ? "Generic" : attr.getSize() == 56 ? "DES" : "DESede";
			return new CryptoServerSecretKey(provider, algorithm, key);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			return null;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = engineGetCertificate(alias);
		// The chain is at most one certificate long.
		return cert == null ? null : new Certificate[] { cert };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Log.log("T: enter...");
		if (type(alias) != CryptoServerCXI_2.KEY_TYPE_DATA)
			return null;
		try {
			// The data object is exported in clear and its components hold the certificate's
			// encoding, parsed as X.509; any failure reads as no certificate.
			byte[] encoded = provider.cs.exportClearKey(provider.cs.findKey(alias), CryptoServerCXI_2.KEY_TYPE_DATA).keyComponents.getList();
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			return null;
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	/** A key of this provider is stored under the alias, a clear SecretKey imported. */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		Log.log("T: enter...");
		try {
			// A key already on this provider's device is saved under the alias; another SecretKey
			// with an encoding is imported in clear, DESede under the DES code.
			if (key instanceof CryptoServerSecretKey && ((CryptoServerKey) key).provider == provider)
				provider.cs.storeKey(((CryptoServerKey) key).key, alias);
			else if (key instanceof SecretKey && key.getEncoded() != null && key.getAlgorithm().matches("AES|DES|DESede"))
				importEntry(alias, key.getAlgorithm().equals("AES") ? CryptoServerCXI_2.KEY_ALGO_AES : CryptoServerCXI_2.KEY_ALGO_DES,
						CryptoServerCXI_2.KEY_TYPE_SECRET, provider.export, key.getEncoded());
			else
				throw new KeyStoreException("Only AES, DES and DESede secret keys can be stored");
		} catch (KeyStoreException e) {
			// Rethrown as is so the refusal above is not wrapped twice.
			throw e;
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Imports value in clear under the alias with the provider's usage; the caller picks
	 * algorithm, type and export flags.
	 */
	private void importEntry(String alias, int algo, int type, int export, byte[] value) throws Exception {
		CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
		attr.setAlgo(algo);
		attr.setType(type);
		attr.setExport(export);
		attr.setUsage(provider.usage);
		attr.setName(alias);
		provider.cs.importClearKey(attr, value);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Protected keys cannot be stored");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		Log.log("T: enter...");
		try {
			// Certificates get export flag 2, not the provider's configured flags.
			importEntry(alias, CryptoServerCXI_2.KEY_ALGO_RAW, CryptoServerCXI_2.KEY_TYPE_DATA, 2, cert.getEncoded());
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new KeyStoreException(e);
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		Log.log("T: enter...");
		try {
			CryptoServerCXI_2.Key key = provider.cs.findKey(alias);
			// Deleting an absent alias does nothing.
			if (key != null)
				provider.cs.deleteKey(key);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new KeyStoreException(e);
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		List<String> aliases = new ArrayList<String>();
		for (CryptoServerCXI_2.KeyAttributes attr : provider.cs.listKeys())
			aliases.add(attr.getName());
		return Collections.enumeration(aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return provider.cs.findKey(alias) != null;
	}

	@Override
	public int engineSize() {
		return provider.cs.listKeys().size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return type(alias) == CryptoServerCXI_2.KEY_TYPE_SECRET;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return type(alias) == CryptoServerCXI_2.KEY_TYPE_DATA;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		// Fetches and parses each alias's certificate and returns the first whose encoding is
		// byte-for-byte equal; an error for one alias is logged and the scan goes on.
		for (String alias : Collections.list(engineAliases())) {
			Certificate stored = engineGetCertificate(alias);
			try {
				if (stored != null && Arrays.equals(stored.getEncoded(), cert.getEncoded()))
					return alias;
			} catch (Exception e) {
				Log.log("E: " + e.getMessage());
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
	}
}
