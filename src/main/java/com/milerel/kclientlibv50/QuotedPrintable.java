package com.milerel.kclientlibv50;

import java.io.UnsupportedEncodingException;

// Simple class to decode quoted printable strings in place.
// Bytes are represented by hex digits preceded by a "=" character. Malformed
// sequences are tolerated rather than reported as errors.

public class QuotedPrintable {
    private static byte tab = 0x09;
    private static byte lineFeed = 0x0A;
    private static byte carriageReturn = 0x0D;


    // returns number of bytes decoded
    public static int decode(final byte[] value, boolean plus2space) {
        int position = 0;
        int length = value.length;
        int ch;

        for (int i=0; i<length; i++) {
            ch = value[i];
            if (ch == '=') {
                // we found an encoded character.  Reduce the 3 char seq to one
                ch = length - i;
                // A trailing "=" or "=X" loses only the "="; the byte after it is copied on the
                // next pass.
                if (ch <= 2) {
                    // not both hex values present, drop the = & continue next loop
                } else if (value[i + 1] == carriageReturn && value[i + 2] == lineFeed) {
                    // skip "=\r\n" combination: it's a soft line break
                    i += 2;
                } else if (isHexDigit(value[i + 1]) && isHexDigit(value[i + 2])) {
                    // Only uppercase hex is accepted: "=4A" gives 16*4+10 = 74. "=4a" is not
                    // decoded; the "=" is copied and "4a" follows as plain text.
                    ch = (16 * hexValue(value[i + 1]) + hexValue(value[i + 2]));
                    value[position] = (byte) ch;
                    position++;
                    i += 2;
                } else {
                    // = followed by non-hex characters; copy as is unless it's a control or non-ASCII byte
                    if (((value[i + 1] < 0x20) || (value[i + 1] > 127))
                            && (value[i + 1] != tab) && (value[i + 1] != carriageReturn) && (value[i + 1] != lineFeed)) {
                        // discard invalid character
                    }
                    else {
                        value[position] = value[i];
                        position++;
                    }
                }
            }
            else if (plus2space && (value[i] == '_')) {
                value[position] = ' ';
                position++;
            }
            else {
                value[position] = value[i];
                position++;
            }
        }
        return position;
    }


    public static String decodeToString(byte[] value, String strEncoding, boolean plus2space) {
        int len = decode(value, plus2space);
        try {
            return new String(value, 0, len, strEncoding);
        }
        catch(UnsupportedEncodingException ee) {
            // An unknown encoding name falls back to the platform default charset.
            return new String(value, 0, len);
        }
    }


    private static byte hexValue(byte b) {
        // This method assumes valid hex digit is supplied
        return (byte) Character.digit(CUtil.toChar(b), 16);
    }


    private static boolean isHexDigit(byte b) {
        return (((b >= '0') && (b <= '9')) || ((b >= 'A') && (b <= 'F')));
    }

}
