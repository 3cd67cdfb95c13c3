/*
 * Parses and builds the fixed 140-byte discovery answer. fromDatagramPacket reads six
 * NUL-terminated fields in order: key 4, host name 64, IP 32, server ID 20, type 10 and subtype 10
 * bytes, at offsets 0, 4, 68, 100, 120 and 130. It rejects a wrong length, key or type with
 * IllegalArgumentException and replaces an unknown subtype with duo. toDatagramPacket writes the
 * same layout back.
 */
package com.raltania.tablo.model.discovery.bongour;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import timber.log.Timber;

public final class BongourResponse {

    private static final String TAG = "BongourResponse";

    private static final String VALID_KEY = "bNgR";
    private static final int VALID_PACKET_LENGTH = 140;

    /**
     * ANY is left out, so a packet whose type is any is rejected.
     */
    private static final List<BongourDeviceType> VALID_TYPES = Lists.newArrayList(
            BongourDeviceType.JETSTREAM, BongourDeviceType.SLIPSTREAM_ALPHA, BongourDeviceType.TABLO
    );
    /**
     * Holds every subtype constant, so only a string matching none of them triggers the duo
     * fallback.
     */
    private static final List<BongourDeviceSubtype> VALID_SUBTYPES = Lists.newArrayList(
            BongourDeviceSubtype.DUAL,
            BongourDeviceSubtype.QUAD,
            BongourDeviceSubtype.DUO,
            BongourDeviceSubtype.UNO,
            BongourDeviceSubtype.GII,
            BongourDeviceSubtype.GIV,
            BongourDeviceSubtype.HDMI,
            BongourDeviceSubtype.HDMI4,
            BongourDeviceSubtype.NONE
    );

    private final String   mKey;            // bNgR
    private final String   mHostName;
    private final String   mIPAddress;
    private final String   mServerID;
    private final String   mType;           // tablo
    private final String   mSubtype;        // dual

    BongourResponse(
            String key, String hostName, String ipAddress, String serverID,
            String type,
            String subtype) {
        mKey = key;
        mHostName = hostName;
        mIPAddress = ipAddress;
        mServerID = serverID;
        mType = type;
        mSubtype = subtype;
    }

    public String getKey() { return mKey; }

    public String getHostName() { return mHostName; }

    public String getIPAddress() { return mIPAddress; }

    public String getServerID() { return mServerID; }

    public String getType() { return mType; }

    public String getSubtype() { return mSubtype; }

    /**
     * Two responses are equal when both server IDs are non-null and match ignoring case. If either
     * ID is null, equality falls back to identity.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof BongourResponse)) {
            return false;
        }

        BongourResponse rhs = (BongourResponse) o;

        if (mServerID != null && rhs.mServerID != null) {
            return mServerID.equalsIgnoreCase(rhs.mServerID);
        }

        return super.equals(o);
    }


    @Override
    public String toString() {
        return String.format(
                "BongourResponse(key: " + getKey() + ", hostName: " + getHostName()
                    + ", ip: " + getIPAddress() + ", SID: " + getServerID() + ", type: "
                    + getType() + ", subtype: "
                    + getSubtype() + ")");
    }

    /**
     * Reads one byte per char up to the first NUL or the end of the array.
     */
    private static String readStringFromBytes(byte[] buffer) {
        StringBuilder nameString = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            char c = (char) buffer[i];

            if (c != '\0') {
                nameString.append(c);
            } else {
                break;
            }
        }

        return nameString.toString();
    }

    /**
     * Produces a fixed-width field. Text bytes are copied into a zeroed array, up to the smaller
     * of the length and the string's character count, and a NUL follows when the text is shorter.
     * Example: tablo into 10 bytes fills bytes 0 to 4 and leaves byte 5 as the terminator. A value
     * that exactly fills the field gets no terminator.
     */
    private static byte[] writeBytesFromString(String value, int length) {
        byte[] buffer = new byte[length];
        byte[] valueBytes = value.getBytes(Charset.forName("UTF-8"));
        for (int i = 0, il = Math.min(length, value.length()); i < il; i++) {
            buffer[i] = valueBytes[i];
        }
        if (value.length() < length) {
            buffer[Math.min(valueBytes.length, length - 1)] = '\0';
        }
        return buffer;
    }

    public static BongourResponse fromDatagramPacket(DatagramPacket packet) {
        // The length is checked first because the field reads below consume all 140 bytes from the
        // start of the data array.
        if (packet.getLength() != VALID_PACKET_LENGTH) {
            throw new IllegalArgumentException(
                    "Packet is malformed with length: " + packet.getLength());
        }

        // One 64-byte scratch buffer serves every field. Each read takes only that field's width
        // from the current stream position, so the fields must be read in wire order.
        byte[]               buffer = new byte[64];
        ByteArrayInputStream stream = new ByteArrayInputStream(packet.getData());
        stream.read(buffer, 0, 4);
        String key = readStringFromBytes(buffer);
        stream.read(buffer, 0, 64);
        String hostName = readStringFromBytes(buffer);
        stream.read(buffer, 0, 32);
        String ipAddress = readStringFromBytes(buffer);
        stream.read(buffer, 0, 20);
        String serverID = readStringFromBytes(buffer);
        stream.read(buffer, 0, 10);
        String type = readStringFromBytes(buffer);
        stream.read(buffer, 0, 10);
        String subtype = readStringFromBytes(buffer);

        // Validation runs after all fields are read. An unknown type string maps to null, which
        // VALID_TYPES never contains.
        if (!VALID_KEY.equals(key)) {
            throw new IllegalArgumentException("Packet is malformed with key: '" + key + "'");
        }

        if (!VALID_TYPES.contains(BongourDeviceType.valueFor(type))) {
            throw new IllegalArgumentException("Packet is malformed with type: '" + type + "'");
        }

        if (!VALID_SUBTYPES.contains(BongourDeviceSubtype.valueFor(subtype))) {
            Timber.w("fromDatagramPacket: Unknown device subtype: '" + subtype + "', falling back to '" + BongourDeviceSubtype.DUO.getRawSubtype() + "'");
            subtype = BongourDeviceSubtype.DUO.getRawSubtype();
        }

        return new BongourResponse(key, hostName, ipAddress, serverID, type, subtype);
    }

    public static DatagramPacket toDatagramPacket(BongourResponse response) {
        ByteBuffer buffer = ByteBuffer.allocate(VALID_PACKET_LENGTH);
        byte[]     key = writeBytesFromString(response.getKey(), 4),
               hostname = writeBytesFromString(response.getHostName(), 64),
               ip = writeBytesFromString(response.getIPAddress(), 32),
               sid = writeBytesFromString(response.getServerID(), 20),
               type = writeBytesFromString(response.getType(), 10),
               subtype = writeBytesFromString(response.getSubtype(), 10);

        buffer.put(key);
        buffer.put(hostname);
        buffer.put(ip);
        buffer.put(sid);
        buffer.put(type);
        buffer.put(subtype);
        // Rewinds after the six puts so that remaining() covers all 140 bytes. The returned packet
        // has no destination address.
        buffer.position(0);

        byte[] array = new byte[buffer.remaining()];
        buffer.get(array);
        return new DatagramPacket(array, array.length);
    }

}
