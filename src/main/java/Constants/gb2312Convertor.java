package Constants;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Unicode to GB2312 for the LCD's Chinese characters.
 */
public class gb2312Convertor {

    /**
     * The two GB2312 bytes of the character high * 256 + low. A character GB2312 does not hold
     * gives the full-width question mark.
     */
    public static byte[] UniToGb2312(int low, int high) {
        char c = (char) (((high & 0xFF) << 8) | (low & 0xFF));
        byte[] result = {(byte) 0xA3, (byte) 0xBF};
        try {
            CharsetEncoder enc = Charset.forName("GB2312").newEncoder();
            enc.onMalformedInput(CodingErrorAction.REPORT);
            enc.onUnmappableCharacter(CodingErrorAction.REPORT);
            ByteBuffer bb = enc.encode(CharBuffer.wrap(new char[]{c}));
            if (bb.remaining() == 2) {
                bb.get(result);
            }
        } catch (Exception e) {
        }
        return result;
    }
}
