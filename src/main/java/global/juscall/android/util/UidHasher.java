/*
 * Turns the current user's uid into a numeric string by hashing the part after the first
 * underscore with a fixed multiplier and addend. No uid, or a uid without an underscore, gives an
 * empty string.
 */
package global.juscall.android.util;

import android.text.TextUtils;

import com.cyvabex.cloud.lemon.MtcUeDb;

import java.math.BigInteger;

public class UidHasher {

    public static String getUidHash() {
        String uid = MtcUeDb.Mtc_UeDbGetUid();
        String uidHash = "";
        if (!TextUtils.isEmpty(uid)) {
            String[] uidParts = uid.split("_");
            if (uidParts.length >= 2) {
                UidHasher hasher = new UidHasher(313457519, 916394508);
                // For "abc_42_x" the value 42 is hashed. Integer.parseInt throws
                // NumberFormatException if that part is not a decimal int.
                uidHash = String.valueOf(hasher.hash(Integer.parseInt(uidParts[1])));
            }
        }
        return uidHash;
    }

    private final int multiplier;
    private final int modInverse;
    private final int addend;

    private int hash(int userId) {
        // The product wraps on int overflow. The mask (1 << 31) - 1 keeps the low 31 bits, which
        // is the product mod 2^31, and the result is then XORed with the addend.
        return (userId * multiplier & (1 << 31) - 1) ^ addend;
    }

    private UidHasher(int multiplier, int addend) {
        if (!isPrime(multiplier)) {
            throw new IllegalArgumentException(String.format("%d is not a prime number", multiplier));
        }
        this.multiplier = multiplier;
        this.modInverse = computeModInverse(multiplier);
        this.addend = addend;
    }

    private int computeModInverse(int multiplier) {
        // The modulus 2^31 is built as a long to avoid int overflow. An odd prime is coprime to
        // it, so modInverse has a result.
        BigInteger mod = BigInteger.valueOf(1 + (long)Integer.MAX_VALUE);
        BigInteger a = BigInteger.valueOf(multiplier);
        return a.modInverse(mod).intValue();
    }

    private boolean isPrime(int n) {
        // n counts as prime when the next probable prime after n - 1 is n itself, so the test is
        // probabilistic.
        return BigInteger.valueOf(n - 1).nextProbablePrime().equals(BigInteger.valueOf(n));
    }

}
