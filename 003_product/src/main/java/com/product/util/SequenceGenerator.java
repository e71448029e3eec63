/*
 * Generates 64-bit time-ordered ids and splits them back into their parts. nextId puts
 * milliseconds since CUSTOM_EPOCH above bit 22, a 16-bit node id in bits 6 to 21 and a 6-bit
 * per-millisecond counter in bits 0 to 5. parseId reverses this with masks built by diode, and
 * formatId renders the parts as text. The node id comes from the caller, or, in the no-argument
 * constructor, from a hash of the host's hardware addresses. lastTimestamp and sequence are shared
 * by every nextId call on one instance, so ids are unique per instance and node id.
 */
package com.product.util;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceGenerator {
    private static final Logger logger = LoggerFactory.getLogger(SequenceGenerator.class);
    private final long unusedBits = 1L;  // Sign bit, Unused (always set to 0)
    /**
     * Of these widths only unusedBits and timestampBits are read, by parseId, where diode(1, 41)
     * masks bits 22 through 62 and so leaves the sign bit out of the timestamp.
     */
    private final long timestampBits = 41L;
    private final long workerIdBits = 16L;
    private final long sequenceBits = 6L;

    private static final int NODE_ID_BITS = 16;
    private static final int SEQUENCE_BITS = 6;
    /** Number of Left shift bits for Timestamp value when assembling the 64bit snowflake */
    private static final int timestampLeftShift = 22;
    /** Number of Left shift bits for DatacenterId value when assembling the 64bit snowflake */
    private static final int datacenterShift = SEQUENCE_BITS + NODE_ID_BITS;
    /** Number of Left shift bits for NodeId value when assembling the 64bit snowflake */
    private static final int nodeShift = SEQUENCE_BITS;

    private final long timestampShift = sequenceBits + workerIdBits;
    private final long datacenterIdShift = sequenceBits + workerIdBits;
    private final long workerIdShift = sequenceBits;

    /** bits allowed for NodeId */
    private static final int maxNodeId = (int) (Math.pow(2, NODE_ID_BITS) - 1);
    /** bits allowed for Sequence */
    private static final int maxSequence = (int) (Math.pow(2, SEQUENCE_BITS) - 1);
    /** Custom EPOCH (January 1, 2015 Midnight UTC = 2015-01-01T00:00:00Z) */
    private static final long CUSTOM_EPOCH = 1420070400000L;

    private final long epoch = CUSTOM_EPOCH;

    /**
     * Fixed for the life of the instance and always in 0..65535, held either by the constructor's
     * range check or by the 16-bit mask in createNodeId.
     */
    private final int nodeId;

    /**
     * Millisecond of the most recent id. It starts at -1, so the first nextId always takes the
     * reset branch.
     */
    private long lastTimestamp = -1L;
    private long sequence = 0L;
    private String macAdrr;
    private boolean isEx;

    /**
     * Ids above 65535 are rejected because, once shifted left by 6, they would spill into bit 22
     * and overlap the timestamp.
     */
    public SequenceGenerator(int nodeId) {
        // Sanity check for nodeId
        if (nodeId < 0 || nodeId > maxNodeId) {
            throw new IllegalArgumentException(String.format("NodeId must be between %d and %d", 0, maxNodeId));
        }
        this.nodeId = nodeId;
    }

    /**
     * info[0] is already masked to 16 bits, so the parse yields 0..65535. isEx records whether the
     * address lookup failed and a random id was used instead.
     */
    public SequenceGenerator() {
        String[] info = createNodeId();
        this.nodeId = Integer.valueOf(info[0]);
        this.macAdrr = info[1];
        this.isEx = Boolean.valueOf(info[2]);
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getMacAdrr() {
        return macAdrr;
    }

    public void setMacAdrr(String macAdrr) {
        this.macAdrr = macAdrr;
    }

    public boolean isEx() {
        return isEx;
    }

    public void setEx(boolean ex) {
        isEx = ex;
    }

    /**
     * Synchronized because reading, comparing and updating lastTimestamp and sequence must happen
     * as one step across threads. A clock that moves backwards throws rather than risk repeating
     * an id.
     */
    public synchronized long nextId() {
        long currentTimestamp = timestamp();
        if (currentTimestamp < lastTimestamp) {
            throw new IllegalStateException("Invalid System Clock!");
        }
        // Within one millisecond the counter wraps at 64. After sequence 63, (63 + 1) & 63 = 0, so
        // the call spins into the next millisecond and issues sequence 0 there.
        if (currentTimestamp == lastTimestamp) {
            sequence = (sequence + 1) & maxSequence;
            if (sequence == 0) {
                currentTimestamp = waitNextMillis(currentTimestamp);
            }
        } else {
            sequence = 0;
        }

        lastTimestamp = currentTimestamp;

        // Note: Unused bit is 0 by default anyway; thus, no need to explicitly set it to 0.
        long id = currentTimestamp << timestampLeftShift;

        // nodeId is an int, but even 65535 << 6 = 4194240 still fits before it widens to long.
        id |= nodeId << nodeShift;

        id |= sequence;

        return id;
    }

    /**
     * Get current timestamp in milliseconds.
     */
    private static long timestamp() {
        // The same offset is added back by parseId to recover Unix milliseconds.
        return Instant.now().toEpochMilli() - CUSTOM_EPOCH;
    }

    /**
     * Block and wait till next millisecond
     */
    private long waitNextMillis(long currentTimestamp) {
        // Busy-waits without sleeping and returns the first reading that differs from
        // lastTimestamp.
        while (currentTimestamp == lastTimestamp) {
            currentTimestamp = timestamp();
        }
        return currentTimestamp;
    }
    /**
     * desc:
     * <br>- array[0] = nodeId, array[1] = macAdrr, array[2] = isEx
     */
    private String[] createNodeId() {
        String macAdr = "";
        int nodeId;

        boolean isEx=false;
        String[] res = new String[3];
        try {
            // Every interface's hardware address is appended as uppercase hex in enumeration
            // order. The resulting node id therefore depends on that order and on which interfaces
            // report an address.
            StringBuilder sb = new StringBuilder();
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null) {
                    for (int i = 0; i < mac.length; i++) {
                        sb.append(String.format("%02X", mac[i]));
                    }
                }
            }
            macAdr = sb.toString();
            nodeId = macAdr.hashCode();
        } catch (Exception ex) {
            // Any failure while enumerating falls back to a random int and sets the isEx flag.
            isEx = true;
            nodeId = (new SecureRandom().nextInt());
        }
        // Keeping only the low 16 bits turns a negative hash or random value into 0..65535 as
        // well.
        nodeId = nodeId & maxNodeId;
        res[0]=String.valueOf(nodeId);
        res[1]=macAdr;
        res[2]=String.valueOf(isEx);
        return res;
    }

    /**
     * array[0]=timestamp
     * array[1]=nodeId，array[2]=sequence
     * array[3]=Inner timestamp
     * array[4]=datacenterId 未使用
     */
    public long[] parseId(long id) {
        // arr[4] is never assigned and stays 0.
        long[] arr = new long[5];
        // diode(1, 41) selects bits 22 to 62, and shifting right by 22 gives milliseconds since
        // CUSTOM_EPOCH. Adding the epoch gives Unix milliseconds in arr[0].
        arr[3] = (id & diode(unusedBits, timestampBits))>>timestampLeftShift;
        arr[0] = arr[3] + CUSTOM_EPOCH;
        // diode(42, 16) covers bits 6 to 21, which hold the node id.
        arr[1] = (id & diode(42, NODE_ID_BITS)) >> nodeShift;
        arr[2] = id & diode(58, SEQUENCE_BITS);
        return arr;
    }

    public String formatId(long id) {
        long arr[] = parseId(id);
        // java.sql.Date extends java.util.Date, so the formatter accepts it. The text uses the
        // JVM's default time zone.
        String tmf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(arr[0]));

        return String.format("%s, %d, %d", tmf, arr[1], arr[2]);
    }

    private long diode(long offset, long length) {
        // -1L = 1111111111111111111111111111111111111111111111111111111111111111
        // mask with the bits from offset to offset + length (counted from the highest bit) set
        int lb = (int) (64 - offset);
        // lb and rb are shifts that leave ones above each boundary, and XOR keeps the band between
        // them. For offset 58 and length 6, lb = 6 and rb = 0, so (-1L << 6) ^ -1L = 0x3F.
        int rb = (int) (64 - (offset + length));
        return (-1L << lb) ^ (-1L << rb);
    }

    /**
     * Formats sample ids, then prints sample hex strings next to their hash and its low 16 bits,
     * which is the same reduction createNodeId applies.
     */
    public static void main(String[] args) {
        SequenceGenerator sg = new SequenceGenerator();

        Long pk=606302813482483712l;
        logger.debug(sg.formatId(Long.valueOf(pk).longValue()));

        Long pk1=606031338417340421l;
        logger.debug(sg.formatId(Long.valueOf(pk1).longValue()));

        Long pk2=606031190928572417l;
        logger.debug(sg.formatId(Long.valueOf(pk2).longValue()));

        System.out.println("0A58C00305E0---|---"+"0A58C00305E0".hashCode()+"---|---"+("0A58C00305E0".hashCode() & 0xffff));
        System.out.println("0A58C0030A96---|---"+"0A58C0030A96".hashCode()+"---|---"+("0A58C0030A96".hashCode() & 0xffff));

        System.out.println("0A58C0030939---|---"+"0A58C0030939".hashCode()+"---|---"+("0A58C0030939".hashCode() & 0xffff));
        System.out.println("0A58C00306A2---|---"+"0A58C00306A2".hashCode()+"---|---"+("0A58C00306A2".hashCode() & 0xffff));

        System.out.println("0A58C0030383---|---"+"0A58C0030383".hashCode()+"---|---"+("0A58C0030383".hashCode() & 0xffff));
        System.out.println("0A58C00307B0---|---"+"0A58C00307B0".hashCode()+"---|---"+("0A58C00307B0".hashCode() & 0xffff));

        System.out.println("0A58C003083E---|---"+"0A58C003083E".hashCode()+"---|---"+("0A58C003083E".hashCode() & 0xffff));
        System.out.println("0A58C0030438---|---"+"0A58C0030438".hashCode()+"---|---"+("0A58C0030438".hashCode() & 0xffff));

        System.out.println(Integer.toBinaryString(1317729166));
        System.out.println(Integer.toBinaryString(65535));

        System.out.println(Instant.now().toEpochMilli());
    }

}
