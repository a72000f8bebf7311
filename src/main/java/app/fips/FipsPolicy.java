package app.fips;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

public final class FipsPolicy {
    /**
     * kind is Tink's AlgorithmFipsCompatibility ordinal plus one: 1 is ALGORITHM_NOT_FIPS, usable
     * unless Tink runs in FIPS-only mode.
     */
    public static boolean isCompatible(int kind) {
        return TinkFipsUtil.AlgorithmFipsCompatibility.values()[kind - 1].isCompatible();
    }
}
