package firmware;

/**
 * A dotted version such as 1.2.3. Parts are compared as numbers from the left and a missing part
 * counts as 0, so 1.2 equals 1.2.0 and 1.10.0 is newer than 1.9.3. Only the leading digits of a
 * part count: 0.26.0-8-gd12643a0 compares as 0.26.0.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

    private final String version_;
    private final long[] parts_;

    public FirmwareVersion(String version) {
        version_ = version == null ? "" : version.trim();
        String[] fields = version_.split("\\.");
        parts_ = new long[fields.length];
        for (int i = 0; i < fields.length; i++) {
            parts_[i] = leadingNumber(fields[i]);
        }
    }

    private static long leadingNumber(String field) {
        int end = 0;
        while (end < field.length() && end < 18 && Character.isDigit(field.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(field.substring(0, end));
    }

    private long part(int index) {
        return index < parts_.length ? parts_[index] : 0;
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        int length = Math.max(parts_.length, other.parts_.length);
        for (int i = 0; i < length; i++) {
            int result = Long.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Equal when compareTo gives 0, so 1.2 equals 1.2.0.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof FirmwareVersion && compareTo((FirmwareVersion) other) == 0;
    }

    /**
     * Trailing zero parts are left out, matching equals.
     */
    @Override
    public int hashCode() {
        int last = parts_.length;
        while (last > 0 && parts_[last - 1] == 0) {
            last--;
        }
        int hash = 1;
        for (int i = 0; i < last; i++) {
            hash = 31 * hash + Long.hashCode(parts_[i]);
        }
        return hash;
    }

    @Override
    public String toString() {
        return version_;
    }
}
