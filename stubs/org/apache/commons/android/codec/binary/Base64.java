// Plain stand-in for an outside Android repackaging of a Base64 codec, written from
// this app's calls only. It hands the work on to commons-codec's Base64.
package org.apache.commons.android.codec.binary;

public final class Base64 {

    private Base64() {
    }

    /** Standard Base64 (RFC 4648 alphabet, padded) on one line, no line breaks. */
    public static String encodeBase64String(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
    }
}
