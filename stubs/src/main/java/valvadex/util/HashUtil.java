package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Stand-in for the valvadex agent: texts are kept as the CRC-32 of their UTF-8 bytes.
 */
public class HashUtil {

    public static int hash(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
