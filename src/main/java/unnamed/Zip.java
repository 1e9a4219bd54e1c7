package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the deflate-compressed resource blocks the server sends (ResourceCache.loadCompressed).
 * java.util.zip is not part of CLDC; it is here because the host (MicroEmulator on Java SE) has it.
 */
public final class Zip {

    /**
     * Returns the inflated bytes of a zlib (deflate) stream. A broken or truncated stream throws,
     * and the caller drops the block.
     */
    public static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
