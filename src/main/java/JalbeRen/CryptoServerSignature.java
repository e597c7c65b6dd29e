/*
 * Implements a java.security Signature engine whose signing and verification run on a CryptoServer
 * reached through provider.cs, with keys held there. The constructor takes padding and format
 * values from the key algorithm number. From the hash number it sets up either a local
 * MessageDigest or, for hash 0, a buffer that collects the raw data. Names containing "RSASSA-PSS"
 * instead go through engineSetParameter, which also builds a 12-byte parameter block. After
 * engineInitSign or engineInitVerify sets the mode, updates feed the digest or buffer, and
 * engineSign or engineVerify send the result and the OR of the three mechanism values to the
 * device.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;
import CryptoServerAPI.CryptoServerUtil;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * This is the implementation of the Signature Spi
 */
public class CryptoServerSignature extends SignatureSpi {


    /**
     * Held as the concrete provider so the init methods can compare it by reference with the key's
     * provider, and so the sign and verify helpers can reach its cs connection.
     */
    private final CryptoServerProvider provider;
    private final String keyAlgo;
    /**
     * Hash number as used by getHashName (10 to 19), or 0 when data is passed to the device
     * unhashed; engineSetParameter can overwrite it with the PSS digest.
     */
    private int hashAlgo;
    private CryptoServerPrivateKey skey;
    private CryptoServerPublicKey pkey;
    /**
     * Stays 0 until an init method succeeds, so engineSign and engineVerify reject calls made
     * before init.
     */
    private int mode;
    /**
     * Created only on the non-PSS path with hash 0; the update methods write here whenever
     * hashAlgo is 0.
     */
    private ByteArrayOutputStream buffer;
    private MessageDigest md;
    /**
     * mech_pad, mech_format and mech_hash are ORed into one mechanism value per device call. For
     * example, RSA with SHA-256 gives 16384 | 0 | 64 = 16448, and EC with SHA-256 gives 0 | 1024 |
     * 64 = 1088.
     */
    private int mech_pad;
    private int mech_format;
    private int mech_hash;
    /**
     * Stays null unless engineSetParameter accepts a PSSParameterSpec.
     */
    private byte[] mech_param;
    private final int MODE_SIGN = 1;
    private final int MODE_VERIFY = 2;

    /**
     * Only to be called by CryptoServerProvider.
     */
    CryptoServerSignature(Provider provider, String name, int iKeyAlgo, int hash) throws NoSuchAlgorithmException {
        Log.log("T: enter...");
        this.provider = (CryptoServerProvider) provider;
        hashAlgo = hash;
        mech_pad = 0;
        mech_format = 0;
        mech_hash = 0;
        mech_param = null;
        // Key algorithm numbers 2, 1 and 4 map to DSA, RSA and EC, and keyAlgo must later equal
        // the key's getAlgorithm(). Any other number throws before any hash is set up.
        switch (iKeyAlgo) {
            case 2:
                keyAlgo = "DSA";
                mech_pad = 0;
                mech_format = 1024;
                break;
            case 1:
                keyAlgo = "RSA";
                mech_pad = 16384;
                mech_format = 0;
                break;
            case 4:
                keyAlgo = "EC";
                mech_pad = 0;
                mech_format = 1024;
                break;
            default:
                throw new NoSuchAlgorithmException();
        }

        if (name.indexOf("RSASSA-PSS") == -1) {
            // With hash 0 no digest is made locally, and mech_pad is cleared even for RSA. The
            // mechanism is then the format value alone, and the buffered data goes to the device
            // as is.
            if (hashAlgo == 0) {
                buffer = new ByteArrayOutputStream();
                mech_hash = 0;
                mech_pad = 0;
                return;
            }
            // Get CryptoServer pendant for hashAlgo
            String alg = getHashName(hashAlgo);
            // getHashName throws NoSuchAlgorithmException for unknown numbers before either
            // mapping runs.
            mech_hash = selectHashAlgoCXI(alg);
            setHashMechanism(alg);
        } else {
            // PSS parameters are taken from the hash number rather than from the name.
            initDefaultValuesPSS();
        }
    }

    private void initDefaultValuesPSS() throws NoSuchAlgorithmException {
        // Hash 0 and 10 use PSSParameterSpec.DEFAULT; each other case uses MGF1 with the same
        // digest and a salt length equal to the digest size in bytes (28, 32, 48, 64). Rejected
        // parameters are only logged, and construction continues.
        switch (hashAlgo) {
            case 0:
            case 10:
                try {
                    engineSetParameter(PSSParameterSpec.DEFAULT);
                } catch (InvalidAlgorithmParameterException ex) {
                    Log.log("E: " + ex.getMessage());
                }
                break;
            case 11:
                try {
                    engineSetParameter(new PSSParameterSpec("SHA-224", "MGF1", MGF1ParameterSpec.SHA224, 28, 1));
                } catch (InvalidAlgorithmParameterException ex) {
                    Log.log("E: " + ex.getMessage());
                }
                break;
            case 12:
                try {
                    engineSetParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
                } catch (InvalidAlgorithmParameterException ex) {
                    Log.log("E: " + ex.getMessage());

                }
                break;
            case 13:
                try {
                    engineSetParameter(new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1));
                } catch (InvalidAlgorithmParameterException ex) {
                    Log.log("E: " + ex.getMessage());
                }
                break;
            case 14:
                try {
                    engineSetParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
                } catch (InvalidAlgorithmParameterException ex) {
                    Log.log("E: " + ex.getMessage());

                }
                break;
            default:
                // Hash numbers outside 0 and 10 to 14, such as 15 or the SHA3 range, are refused
                // for PSS.
                throw new NoSuchAlgorithmException();
        }
    }

    private void setHashMechanism(String alg) throws NoSuchAlgorithmException {
        try {
            // Hash numbers 11 and 16 to 19 take their MessageDigest from this provider; all others
            // come from PROVIDER_HASH. Any failure becomes a NoSuchAlgorithmException.
            switch (hashAlgo) {
                case 11:
                case 16:
                case 17:
                case 18:
                case 19:
                    md = MessageDigest.getInstance(alg, this.provider);
                    break;
                default:
                    md = MessageDigest.getInstance(alg, CryptoServerProvider.PROVIDER_HASH);
                    break;
            }
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            throw new NoSuchAlgorithmException("Algorithm " + alg + " of Provider " + CryptoServerProvider.PROVIDER_HASH + " not found");
        }
    }


    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        Log.log("T: enter...");
        // The key must be a CryptoServerPrivateKey from this same provider instance, compared by
        // reference, and its algorithm must match keyAlgo exactly.
        if (privateKey instanceof CryptoServerPrivateKey) {
            skey = (CryptoServerPrivateKey) privateKey;
        } else {
            throw new InvalidKeyException();
        }

        if ((skey.provider == provider) && keyAlgo.equals(skey.getAlgorithm())) {
            mode = MODE_SIGN;
        } else {
            throw new InvalidKeyException();
        }
    }

 @Override
 protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
     Log.log("T: enter...");
     if (publicKey instanceof CryptoServerPublicKey) {
         pkey = (CryptoServerPublicKey) publicKey;
     } else {
         throw new InvalidKeyException();
     }

     // Same checks as engineInitSign, applied to the public key.
     if ((pkey.provider == provider) && keyAlgo.equals(pkey.getAlgorithm())) {
            mode = MODE_VERIFY;
        } else {
            throw new InvalidKeyException();
        }
    }


    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        Log.log("T: enter...");
        // Routes input to the raw buffer or the running digest, matching how engineSign and
        // engineVerify pick their data.
        if (hashAlgo == 0) {
            buffer.write(b, off, len);
        } else {
            md.update(b, off, len);
        }

    }


   @Override
   protected void engineUpdate(byte b) {
        Log.log("T: enter...");
        if (hashAlgo == 0) {
            buffer.write(b);
        } else {
            md.update(b);
        }
    }


    protected byte[] signSetFipsProp(int flags, byte[] inData, CryptoServerCXI_2.ByteArray outData) throws IOException, CryptoServerException {
        try {
            // Sends the prepared data and the combined mechanism to the device under the private
            // key, returning the signature bytes.
            return provider.cs.sign(flags, skey.key, mech_pad | mech_format | mech_hash, mech_param, inData, outData);
        } catch (CryptoServerException cryptoServerException) {
            // Only this one error code triggers a retry. setFipsUsage returns a replacement key
            // that is stored in skey, and a second failure propagates to the caller.
            if (cryptoServerException.ErrorCode == 0xB0680110) {
                // set fips properties, retry only once
                skey = (CryptoServerPrivateKey) provider.setFipsUsage(skey, CryptoServerProvider.FipsUsage.USAGE_SIGN_VERIFY, mech_pad);
                return provider.cs.sign(flags, skey.key, mech_pad | mech_format | mech_hash, mech_param, inData, outData);

            } else {
                throw cryptoServerException;
            }
        }

    }


    @Override
    protected byte[] engineSign() throws SignatureException {
        Log.log("T: enter...");
        if (mode != MODE_SIGN) {
            throw new SignatureException();
        }
        byte[] data;
        // Buffer or digest is reset after reading, so the next signature starts from empty input
        // without a new init, since mode is kept.
        if (hashAlgo == 0) {
            data = buffer.toByteArray();
            buffer.reset();
        } else {
            data = md.digest();
            md.reset();
        }
        try {
            // Any failure, including IOException, is rethrown as a SignatureException with the
            // original as cause.
            return signSetFipsProp(0, data, null);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            SignatureException ex = new SignatureException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }


    @Override
    protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
        Log.log("T: enter...");
        byte[] signature = engineSign();
        // Only len is checked, not the room left in outbuf after offset.
        if (signature.length > len) {
            throw new SignatureException("Buffer too small");
        }
        System.arraycopy(signature, 0, outbuf, offset, signature.length);
        return signature.length;
    }


    protected boolean verifySetFipsProp(int flags, byte[] digest, byte[] signature, CryptoServerCXI_2.ByteArray verifyInfo) throws IOException, CryptoServerException {
        try {

            // Returns the device's verdict for the signature over the prepared data under the
            // public key.
            return provider.cs.verify(flags, pkey.key, mech_pad | mech_format | mech_hash, mech_param, digest, signature, verifyInfo);
        } catch (CryptoServerException cryptoServerException) {
            // Same single retry as signSetFipsProp, with the updated key kept in pkey.
            if (cryptoServerException.ErrorCode == 0xB0680110) {
                // set fips properties, retry only once
                pkey = (CryptoServerPublicKey) provider.setFipsUsage(pkey, CryptoServerProvider.FipsUsage.USAGE_SIGN_VERIFY, mech_pad);
                return provider.cs.verify(flags, pkey.key, mech_pad | mech_format | mech_hash, mech_param, digest, signature, verifyInfo);
            } else {
                throw cryptoServerException;
            }
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        Log.log("T: enter...");
        if (mode != MODE_VERIFY) {
            throw new SignatureException();
        }
        byte[] data;
        // Uses the same data path as engineSign, so both sides must have been set up with the same
        // hash setting.
        if (hashAlgo == 0) {
            data = buffer.toByteArray();
            buffer.reset();
        } else {
            data = md.digest();
            md.reset();
        }
        try {
            return verifySetFipsProp(0, data, signature, null);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            SignatureException ex = new SignatureException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }


    @Override
    protected boolean engineVerify(byte[] signature, int off, int len) throws SignatureException {
        Log.log("T: enter...");
        // Copies the slice so the single-argument overload gets an array holding only the
        // signature.
        byte[] internalSig = new byte[len];
        System.arraycopy(signature, off, internalSig, 0, len);
        return engineVerify(internalSig);
    }


    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        Log.log("T: enter...");
        // A null spec clears only mech_param; mech_pad and the hash settings stay as they were.
        if (params == null) {
            mech_param = null;
        } else {
            if (!(params instanceof PSSParameterSpec)) {
                throw new InvalidAlgorithmParameterException("invalid AlgorithmParameterSpec");
            }

            PSSParameterSpec pssSpec = (PSSParameterSpec) params;
            String pssHash = pssSpec.getDigestAlgorithm();
            int iPssHash;
            try {
                // The PSS digest sets the device hash code, the local hash number and the local
                // MessageDigest together, so updates are hashed with the digest the device is told
                // about.
                iPssHash = selectHashAlgoCXI(pssHash);
                mech_hash = iPssHash;
                hashAlgo = selectHashAlgo(pssHash);
                setHashMechanism(pssHash);
            } catch (Exception ex) {
                Log.log("E: " + ex.getMessage());
                throw new InvalidAlgorithmParameterException("unsupported digest algorithm: " + pssHash);
            }

            AlgorithmParameterSpec mgfSpec = pssSpec.getMGFParameters();
            // Only MGF1 with an MGF1ParameterSpec is accepted.
            if (!pssSpec.getMGFAlgorithm().equals("MGF1") || !(mgfSpec instanceof MGF1ParameterSpec)) {
                throw new InvalidAlgorithmParameterException("invalid MGF algorithm");

            }

		/* Only trailer field value 1 is supported. */
            if (pssSpec.getTrailerField() != 1) {
                throw new InvalidAlgorithmParameterException("invalid trailer field value [has to be == 1]");
            }

            String mgf1Hash = ((MGF1ParameterSpec) mgfSpec).getDigestAlgorithm();
            int iMgf1Hash;
            try {
                // The MGF1 digest needs only a device code; it may differ from the PSS digest.
                iMgf1Hash = selectHashAlgoCXI(mgf1Hash);
            } catch (Exception ex) {
                Log.log("E: " + ex.getMessage());
                throw new InvalidAlgorithmParameterException("unsupported mgf1 digest algorithm: " + mgf1Hash);
            }

            // Overrides the padding set by the constructor. For SHA-256, MGF1 SHA-256 and salt 32,
            // the block holds 64, 64 and 32 as three 4-byte integers at offsets 0, 4 and 8.
            mech_pad = 24576;
            mech_param = new byte[12];
            CryptoServerUtil.store_int4(iPssHash, mech_param, 0);
            CryptoServerUtil.store_int4(iMgf1Hash, mech_param, 4);
            CryptoServerUtil.store_int4(pssSpec.getSaltLength(), mech_param, 8);
        }
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        Log.log("T: enter...");
        // String-based parameters are unsupported; this always returns null.
        return null;
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // Any value given is ignored.
        Log.log("T: enter...");
    }

    /**
     * Reverse of selectHashAlgo for numbers 10 to 19; other numbers throw.
     */
    private static String getHashName(int hash) throws NoSuchAlgorithmException {
        String alg;
        switch (hash) {
            case 10:
                alg = "SHA-1";
                break;
            case 11:
                alg = "SHA-224";
                break;
            case 12:
                alg = "SHA-256";
                break;
            case 13:
                alg = "SHA-384";
                break;
            case 14:
                alg = "SHA-512";
                break;
            case 15:
                alg = "MD5";
                break;
            case 16:
                alg = "SHA3-224";
                break;
            case 17:
                alg = "SHA3-256";
                break;
            case 18:
                alg = "SHA3-384";
                break;
            case 19:
                alg = "SHA3-512";
                break;
            default:
                throw new NoSuchAlgorithmException();
        }
        return alg;
    }

    /**
     * Maps a digest name to the code used in the device mechanism and in the PSS block. RMD-160 is
     * listed here but not in selectHashAlgo, so it passes as an MGF1 digest but fails as a PSS
     * digest.
     */
    private static int selectHashAlgoCXI (String digestName) throws NoSuchAlgorithmException {
        switch (digestName) {
            case "RMD-160":
                return 32;
            case "SHA-1":
                return 16;
            case "SHA-224":
                return 48;
            case "SHA-256":
                return 64;
            case "SHA-384":
                return 96;
            case "SHA-512":
                return 112;
            case "MD5":
                return 80;
            case "SHA3-224":
                return 128;
            case "SHA3-256":
                return 144;
            case "SHA3-384":
                return 160;
            case "SHA3-512":
                return 176;
            default:
                throw new NoSuchAlgorithmException();
        }
    }

    /**
     * Maps a digest name to the hash numbers used by getHashName and setHashMechanism.
     */
    private static int selectHashAlgo(String digestName) throws NoSuchAlgorithmException {
        switch (digestName) {
            case "SHA-1":
                return 10;
            case "SHA-224":
                return 11;
            case "SHA-256":
                return 12;
            case "SHA-384":
                return 13;
            case "SHA-512":
                return 14;
            case "MD5":
                return 15;
            case "SHA3-224":
                return 16;
            case "SHA3-256":
                return 17;
            case "SHA3-384":
                return 18;
            case "SHA3-512":
                return 19;
            default:
                throw new NoSuchAlgorithmException();
        }
    }

}
