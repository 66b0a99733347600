/*
 * Checks Estonian personal codes and converts account national ids of the form "CC:code".
 * isValidEstonianNationalId accepts only 11 digits whose last digit matches a weighted checksum of
 * the first ten. getAccountNationalIdComponents splits an id into country and code. getCountryCode
 * and getNationalId pick a trimmed, non-empty part of that split, and getAccountNationalId joins
 * the parts again with the country upper-cased.
 */
package ee.meldalio.authenticator;

public final class NationalIdUtils {

    private static final String ACCOUNT_NATIONAL_ID_SEPARATOR = ":";
    private static final int ACCOUNT_NATIONAL_ID_COUNTRY_INDEX = 0;
    private static final int ACCOUNT_NATIONAL_ID_PERSONAL_CODE_INDEX = 1;

    private NationalIdUtils() {}

    /**
     * Weight for position i is ((i + skew) % 9) + 1. Skew 0 gives 1,2,…,9,1 and skew 2 gives
     * 3,4,…,9,1,2,3. The weighted sum of the first ten digits is taken mod 11.
     */
    private static int calculateLevel(int skew, String pc) {
        int checkSum = 0;
        for (int i = 0; i < 10; i++) {
            checkSum = checkSum + ((i + skew) % 9 + 1) * (pc.charAt(i) - '0');
        }
        return checkSum % 11;
    }

    public static boolean isValidEstonianNationalId(String pc) {
        // Null, a wrong length or a non-digit character is rejected before any charAt.
        if (pc == null || pc.length() != 11) {
            return false;
        } else if (!pc.matches("\\d{11}")) {
            return false;
        } else {
            // Example: "10000000001" gives sum 1×1 = 1 and 1 mod 11 = 1, which matches the last
            // digit, so it is valid.
            int rem = calculateLevel(0, pc);
            if (rem != 10) {
                if (rem != (pc.charAt(10) - '0')) {
                    return false;
                }
            } else {
                // A remainder of 10 can't be a digit, so a second pass uses the shifted weights.
                // If that also gives 10, the check digit must be 0.
                rem = calculateLevel(2, pc);
                if (rem != 10) {
                    if (rem != (pc.charAt(10) - '0')) {
                        return false;
                    }
                } else if ((pc.charAt(10) - '0') != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Throws IllegalArgumentException for an index outside the array or a blank part. Otherwise
     * returns the part trimmed.
     */
    private static String getAccountNationalIdComponent(String[] nationalIdComponents, int index) {
        if (index < 0 || index >= nationalIdComponents.length) {
            throw new IllegalArgumentException("nationalId index out of bounds: " + index);
        }
        String result = nationalIdComponents[index].trim();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("nationalId value is missing at index: " + index);
        }
        return result;
    }

    public static String getNationalId(String[] nationalIdComponents) {
        return getAccountNationalIdComponent(nationalIdComponents,
                ACCOUNT_NATIONAL_ID_PERSONAL_CODE_INDEX);
    }

    public static String getCountryCode(String[] nationalIdComponents) {
        return getAccountNationalIdComponent(nationalIdComponents,
                ACCOUNT_NATIONAL_ID_COUNTRY_INDEX);
    }

    public static String[] getAccountNationalIdComponents(String nationalId) {
        if (nationalId == null || nationalId.isEmpty()) {
            throw new IllegalArgumentException("nationalId cannot be null or empty");
        }
        if (nationalId.length() < 4) {
            throw new IllegalArgumentException("nationalId too short: " + nationalId);
        }

        // indexOf finds the first colon, which must sit at index 2. Later colons stay in the
        // personal code, so "EE:1:2" gives "1:2".
        int separatorIndex = nationalId.indexOf(ACCOUNT_NATIONAL_ID_SEPARATOR);
        if (separatorIndex != 2) {
            throw new IllegalArgumentException("nationalId third character should be colon (" +
                    ACCOUNT_NATIONAL_ID_SEPARATOR + "): " + nationalId);
        }

        String countryCode = nationalId.substring(0, 2);
        String personalCode = nationalId.substring(separatorIndex + 1);

        // Rejects, for example, " E:1" (country code blank after trimming) and "EE:  " (blank
        // code). The parts are returned untrimmed and the country's case is left as it is.
        if (countryCode.trim().length() != 2 || personalCode.trim().length() == 0) {
            throw new IllegalArgumentException("nationalId invalid format: " + nationalId);
        }
        return new String[] {countryCode, personalCode};
    }

    /**
     * Upper-cases only the country: ("ee", "123") gives "EE:123". Nothing is validated here.
     */
    public static String getAccountNationalId(String countryCode, String nationalId) {
        return countryCode.toUpperCase() + ACCOUNT_NATIONAL_ID_SEPARATOR + nationalId;
    }
}
