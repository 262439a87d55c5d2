package biz.c24;

/**
 * A release.major.minor version number, as licences state them.
 */
public final class VersionNumber {

    private final int release;
    private final int majorVersion;
    private final int minorVersion;

    public VersionNumber(int release, int majorVersion, int minorVersion) {
        this.release = release;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    /**
     * Reads "release.major.minor"; missing or non-numeric parts count as 0, so "4.8-SNAPSHOT" gives
     * 4.8.0.
     */
    public static VersionNumber valueOf(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
            numbers[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
        }
        return new VersionNumber(numbers[0], numbers[1], numbers[2]);
    }

    public int getRelease() {
        return release;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String toString() {
        return release + "." + majorVersion + "." + minorVersion;
    }
}
