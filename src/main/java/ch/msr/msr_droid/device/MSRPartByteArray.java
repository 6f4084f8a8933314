package ch.msr.msr_droid.device;

/**
 * One numbered part of a flash page. Parts are equal by part number and ordered by it.
 */
public class MSRPartByteArray implements Comparable<MSRPartByteArray> {

    public int partNumber;
    public byte[] value;

    @Override
    public int compareTo(MSRPartByteArray other) {
        return Integer.compare(partNumber, other.partNumber);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MSRPartByteArray && ((MSRPartByteArray) obj).partNumber == partNumber;
    }

    @Override
    public int hashCode() {
        return partNumber;
    }
}
