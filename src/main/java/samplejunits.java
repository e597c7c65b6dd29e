/*
 * JUnit 4 test cases that each run one sample's main with the arguments array and turn any thrown
 * Exception into a failed test. The configuration name comes from the
 * CRYPTOSERVER_JCE_SAMPLECONFIG environment variable when it is set and non-empty, otherwise
 * CryptoServerDefaults.cfg; an unset or empty variable yields {"CryptoServerDefaults.cfg"}. The
 * arguments field is initialised after configArg because field initialisers run in declaration
 * order, so swapping them would capture null. JUnit builds a fresh instance per test method, so
 * setArguments only affects the instance it is called on.
 */
import org.junit.Assert;
import org.junit.Test;

/**
 * This class contains tests for the JCE samples. It uses the org.junit.Test
 * support to build and run the test cases. All the tests call the corresponding sample
 * main() functions and fail if they throw an exception.
 *
 */
public class samplejunits
{
	/**
	 * User provided config argument 
	 * or default value 'CryptoServerDefaults.cfg'
	 */
	String configArg = (System.getenv("CRYPTOSERVER_JCE_SAMPLECONFIG") != null
		&& System.getenv("CRYPTOSERVER_JCE_SAMPLECONFIG").length() > 0) ?
		System.getenv("CRYPTOSERVER_JCE_SAMPLECONFIG") : "CryptoServerDefaults.cfg";
	/** Array of arguments sent to the main functions of the classes. */
	String[] arguments = {configArg};
	
	/**
	 * set the arguments required for the sample main() testings
	 * 
	 * @param args New argument list.
	 */
	public void setArguments(String[] args)
	{
		// Stores the caller's reference without copying; a null here is passed straight to every
		// sample main run afterwards on this instance.
		this.arguments = args;
	}
	
	/**
	 * Returns the array of arguments sent to the main functions of the classes.
	 * 
	 * @return <ul><li> null - If the Array of Strings are not initialized.</li>
	 * <li>A reference to the Array of Strings, otherwise.</li></ul>
	 */
	public String[] getArguments()
	{
		// Returns the live array, so a sample that writes into it changes what later calls on the
		// same instance receive.
		return this.arguments;
	}
	
	@Test 
	public void bench_RSA()
	{
		// The sample's main is the whole test; returning normally counts as a pass.
		try {
			defaults.bench_RSA.main(getArguments());
		} catch (Exception e) {
			// The stack trace goes to standard error before failing, since Assert.fail only
			// carries the fixed message and not the cause.
			e.printStackTrace();
			// Assert.fail throws AssertionError, so the assertion after the catch block is reached
			// only when main returned normally.
			Assert.fail("bench_RSA FAILED\n");
		}
		Assert.assertTrue("bench_RSA FAILED\n", true);
	}
	
	@Test 
	public void cert_Import()
	{
		// Only Exception is caught; Errors such as a missing class propagate to JUnit and are
		// reported as test errors rather than through this message.
		try {
			defaults.cert_Import.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("cert_Import FAILED\n");
		}		
		Assert.assertTrue("cert_Import FAILED\n", true);
	}

	@Test 
	public void crypt_AES()
	{
		try {
			defaults.crypt_AES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("crypt_AES FAILED\n");
		}		
		Assert.assertTrue("crypt_AES FAILED\n", true);
	}
	
	@Test 
	public void crypt_DES()
	{
		try {
		 defaults.crypt_DES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("crypt_DES FAILED\n");
		}		
		Assert.assertTrue("crypt_DES FAILED\n", true);
	}
	
	@Test 
	public void crypt_RSA()
	{
		try {
			defaults.crypt_RSA.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("crypt_RSA FAILED\n");
		}		
		Assert.assertTrue("crypt_RSA FAILED\n", true);
	}
	
	@Test 
	public void hash()
	{
		try {
			defaults.hash.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("hash FAILED\n");
		}		
		Assert.assertTrue("hash FAILED\n", true);
	}
	
	@Test 
	public void hmac_AES()
	{
		try {
			defaults.hmac_AES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("hmac_AES FAILED\n");
		}		
		Assert.assertTrue("hmac_AES FAILED\n", true);
	}
	
	@Test 
	public void hmac_DES()
	{
		try {
			defaults.hmac_DES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("hmac_DES FAILED\n");
		}		
		Assert.assertTrue("hmac_DES FAILED\n", true);
	}
	
	@Test 
	public void key_Delete()
	{
		try {
			// JUnit 4 does not run test methods in source order by default, so whether
			// key_Generate or key_Import has already run in this JVM when key_Delete starts is not
			// fixed by this listing.
			defaults.key_Delete.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_Delete FAILED\n");
		}		
		Assert.assertTrue("key_Delete FAILED\n", true);
	}
	
	@Test 
	public void key_Generate()
	{
		try {
			defaults.key_Generate.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_Generate FAILED\n");
		}		
		Assert.assertTrue("key_Generate FAILED\n", true);
	}
	
	@Test 
	public void key_Import()
	{
		try {
			defaults.key_Import.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_Import FAILED\n");
		}		
		Assert.assertTrue("key_Import FAILED\n", true);
	}
	
	@Test
	public void key_List()
	{
		try {
			defaults.key_List.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_List FAILED\n");
		}
		Assert.assertTrue("key_List FAILED\n", true);
	}
	
	@Test 
	public void key_Wrap_AES()
	{
		try {
			defaults.key_Wrap_AES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_Wrap_AES FAILED\n");
		}		
		Assert.assertTrue("key_Wrap_AES FAILED\n", true);
	}
	
	@Test  
	public void key_Wrap_RSA()
	{
		try {
			defaults.key_Wrap_RSA.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_Wrap_RSA FAILED\n");
		}		
		Assert.assertTrue("key_Wrap_RSA FAILED\n", true);
	}
	
	@Test 
	public void mac_AES()
	{
		try {
			defaults.mac_AES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("mac_AES FAILED\n");
		}		
		Assert.assertTrue("mac_AES FAILED\n", true);
	}
	
	@Test 
	public void mac_DES()
	{
		try {
			defaults.mac_DES.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("mac_DES FAILED\n");
		}		
		Assert.assertTrue("mac_DES FAILED\n", true);
	}
	
	@Test 
	public void prov_Info()
	{
		try {
			// Each test gets a new instance, so arguments set in one case never carry into another
			// through this class.
			defaults.prov_Info.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("prov_Info FAILED\n");
		}		
		Assert.assertTrue("prov_Info FAILED\n", true);
	}
	
	@Test 
	public void prov_Login()
	{
		try {
			defaults.prov_Login.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("prov_Login FAILED\n");
		}		
		Assert.assertTrue("prov_Login FAILED\n", true);
	}
	
	@Test 
	public void sign_DSA()
	{
		try {
			defaults.sign_DSA.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("sign_DSA FAILED\n");
		}		
		Assert.assertTrue("sign_DSA FAILED\n", true);
	}
	
	@Test 
	public void sign_EC()
	{
		try {
			defaults.sign_EC.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("sign_EC FAILED\n");
		}		
		Assert.assertTrue("sign_EC FAILED\n", true);
	}
	
	@Test 
	public void sign_RSA()
	{
		try {
			defaults.sign_RSA.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("sign_RSA FAILED\n");
		}		
		Assert.assertTrue("sign_RSA FAILED\n", true);
	}
	
	
	//FIPS140SE - Samples
	
	@Test 
	public void crypt_AES_FIPS140SE()
	{
		try {
			// The FIPS140SE cases receive the same argument array as the defaults cases, so they
			// use CryptoServerDefaults.cfg unless the environment variable names another file,
			// unlike run_Test_fips140se, which passes CryptoServerFIPS140SE.cfg.
			fips140se.crypt_AES_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("crypt_AES_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("crypt_AES_FIPS140SE FAILED\n", true);
	}
	
	@Test 
	public void crypt_DES_FIPS140SE()
	{
		try {
			fips140se.crypt_DES_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("crypt_DES_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("crypt_DES_FIPS140SE FAILED\n", true);
	}
	
	@Test 
	public void hash_FIPS140SE()
	{
		try {
			// hash_FIPS140SE is reached through the fips140se package name; its failure message
			// names the FIPS140SE variant so it can be told apart from the hash case in the
			// printed failures.
			fips140se.hash_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("hash_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("hash_FIPS140SE FAILED\n", true);
	}
	
	@Test 
	public void hmac_DES_FIPS140SE()
	{
		try {
			fips140se.hmac_DES_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("hmac_DES_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("hmac_DES_FIPS140SE FAILED\n", true);
	}
	
	@Test 
	public void key_Generate_FIPS140SE()
	{
		try {
			fips140se.key_Generate_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("key_Generate_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("key_Generate_FIPS140SE FAILED\n", true);
	}
	
	@Test 
	public void sign_EC_FIPS140SE()
	{
		try {
			fips140se.sign_EC_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("sign_EC_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("sign_EC_FIPS140SE FAILED\n", true);
	}
	
	@Test 
	public void sign_RSA_FIPS140SE()
	{
		try {
			// Each case follows the same try, print, fail pattern; a new sample case needs its own
			// @Test method with the sample's class qualified by package, as defaults and fips140se
			// classes are referenced by full name rather than imported.
			fips140se.sign_RSA_FIPS140SE.main(getArguments());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("sign_RSA_FIPS140SE FAILED\n");
		}		
		Assert.assertTrue("sign_RSA_FIPS140SE FAILED\n", true);
	}
	
}
