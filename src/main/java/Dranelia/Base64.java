package Dranelia;

/**
 * Base64 decoding of keys and signatures.
 */
public class Base64 {

    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s.trim());
    }
}
