/*
 * Runs elliptic-curve Diffie-Hellman with Spongy Castle. generateKeyPair makes a client key pair
 * on a named NIST curve and stores that curve's parameters in the instance. getServerPublicKey
 * builds the server's public key on those same parameters from hex coordinates. doECDH multiplies
 * the server point by the client's private scalar and returns the x coordinate. So on the shared
 * singleton, generateKeyPair must run before getServerPublicKey; the other helpers hash with
 * SHA-256, format bytes as hex and left-pad to 66 bytes.
 */
package themis;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;

import app.device.state.Logger2;

/**
 * ECDH crypto implementation to harvest keys of shared secret
 */
public class EcdhCrypto {

    public static final String LOG_TAG = "a";
    /**
     * Created lazily by getInstance, so the curve fields set on it are seen by every caller.
     */
    public static EcdhCrypto instance = null; // Singleton

    public X9ECParameters curveParams;
    public ECDomainParameters domainParams;

    // Add BouncyCastle provider
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    // Singleton
    public synchronized static EcdhCrypto getInstance() {
        if (instance == null) {
            instance = new EcdhCrypto();
        }
        return instance;
    }

    /**
     * returns digest of @param inputSet as byte[]
     *
     * @param inputSet
     */
    public byte[] getSha256Digest(byte[] inputSet) {
        // The whole input is hashed; the output is always 32 bytes.
        SHA256Digest digest = new SHA256Digest();
        byte[] output = new byte[digest.getDigestSize()];
        digest.update(inputSet, 0, inputSet.length);
        digest.doFinal(output, 0);
        return output;
    }


    //convert byte array to hexadecimal format function
    public static String toHex(byte[] byteArray) {
        if (byteArray == null) return "";
        StringBuffer hexStringBuffer = new StringBuffer(2 * byteArray.length);
        for (int i = 0; i < byteArray.length; i++) {
            // High nibble first, in uppercase: byte -1 gives (-1 >> 4) & 0x0F = 15 and -1 & 0x0F =
            // 15, so "FF"; byte 10 gives "0A".
            hexStringBuffer.append("0123456789ABCDEF".charAt((byteArray[i] >> 4) & 0x0F))
                    .append("0123456789ABCDEF".charAt(byteArray[i] & 0x0F));
        }
        return hexStringBuffer.toString();
    }

    /**
     * performs ECDH and returns the byte[] of point
     *
     * @param clientCipherParameters
     * @param serverPublicKeyParameters
     */
    public byte[] doECDH(CipherParameters clientCipherParameters, ECPublicKeyParameters serverPublicKeyParameters) {
        byte[] retVal;
        try {
            ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) clientCipherParameters;
            // A parameter mismatch, or a client parameter that is not a private key, is caught
            // below and turns into null.
            if (!serverPublicKeyParameters.getParameters().equals(privateKey.getParameters())) {
                throw new IllegalStateException("ECDH public key has wrong domain parameters");
            }
            // do ECDH
            ECPoint agreement = serverPublicKeyParameters.getQ().multiply(privateKey.getD()).normalize();
            if (agreement.isInfinity()) {
                throw new IllegalStateException("Infinity is not a valid agreement value for ECDH");
            }
            BigInteger aTemp = agreement.getAffineXCoord().toBigInteger();
            // toByteArray is big-endian two's complement, so its length varies: leading zero bytes
            // are dropped, and a zero sign byte is added when the top bit is set.
            retVal = aTemp.toByteArray();
        } catch (java.lang.Exception e) {
            Logger2.error(LOG_TAG, e.getMessage());
            retVal = null;
        }
        return retVal;
    }

    /**
     * builds the server public key from its hexadecimal affine coordinates
     *
     * @param publicXCoord
     * @param publicYCoord
     */
    public ECPublicKeyParameters getServerPublicKey(String publicXCoord, String publicYCoord) {
        ECPublicKeyParameters retval;
        try {
            // domainParams is null until generateKeyPair has run; the exception this causes is
            // caught and null is returned.
            ECCurve.Fp curve = (ECCurve.Fp) domainParams.getCurve();
            // Coordinates are parsed as base-16 text; text that is not hex throws
            // NumberFormatException, which also becomes null.
            ECFieldElement.Fp x = new ECFieldElement.Fp(curve.getQ(), new BigInteger(publicXCoord, 16));
            ECFieldElement.Fp y = new ECFieldElement.Fp(curve.getQ(), new BigInteger(publicYCoord, 16));

            ECPoint Q = new ECPoint.Fp(curveParams.getCurve(), x, y, false);
            retval = new ECPublicKeyParameters(Q, domainParams);
        } catch (java.lang.Exception e) {
            Logger2.error(LOG_TAG, e.getMessage());
            retval = null;
        }

        return retval;
    }

    public static byte[] padTo66Bytes(byte[] byteArray) {
        byte[] padded = new byte[66];
        // i is the number of leading zero bytes: a 64-byte input gives i = 2, so bytes 0 and 1 are
        // zero and the input fills bytes 2 to 65.
        int i = 66 - byteArray.length;
        int j = 0;
        while (j != i) {
            padded[j] = 0;
            j++;
        }
        System.arraycopy(byteArray, 0, padded, i, byteArray.length);
        return padded;

    }

    /**
     * generates a key pair on the named NIST curve
     */
    public AsymmetricCipherKeyPair generateKeyPair(String curveName) {
        // Overwrites the instance's curve fields, so later getServerPublicKey calls build keys on
        // this curve.
        curveParams = NISTNamedCurves.getByName(curveName);
        domainParams = new ECDomainParameters(
                curveParams.getCurve(),
                curveParams.getG(),
                curveParams.getN(),
                curveParams.getH(),
                curveParams.getSeed());

        final ECKeyPairGenerator generator = new ECKeyPairGenerator();
        final ECKeyGenerationParameters keygenParams = new ECKeyGenerationParameters(domainParams, new SecureRandom());

        generator.init(keygenParams);

        return generator.generateKeyPair();
    }
}
