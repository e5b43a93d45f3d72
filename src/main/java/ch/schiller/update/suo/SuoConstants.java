package ch.schiller.update.suo;

import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;

public final class SuoConstants {

    // Public key used to verify the image signatures.
    public static final RSAPublicKeySpec SIGNATURE_PUBLICKEYSPEC = new RSAPublicKeySpec(
        new BigInteger("92800652078996954170976896816028763078280894608465523297748783603096241046272977198178638299265839944288939042406463591564998176766322071213101219723118022687491709281323515463712306485077144861871309405441545232846894899090659006015410186670260929916975853815647527395347474620577673782360953989816814266541"), // modulus
        new BigInteger("65537")); // publicExponent

    public static String fileHashToString(byte[] filehash) {
        // convert the byte to hex format
        return String.format("%032x", new BigInteger(1, filehash));
    }

    private SuoConstants() {
        // avoid instantiation
    }
}
