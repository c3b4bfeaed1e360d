package obsarex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Unmodifiable, so changes throw UnsupportedOperationException; OIDs match only as exact dotted
 * strings.
 */
public class Constants {

    /**
     * Critical extensions that signing copes with: key usage, basic
     * constraints and extended key usage.
     */
    public static final Set<String> SUPPORTED_CRITICAL_EXTENSION_OIDS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("2.5.29.15", "2.5.29.19", "2.5.29.37")));
}
