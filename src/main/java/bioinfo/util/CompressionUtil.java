/*
 * Streams zlib-format bytes through an InflaterInputStream into an in-memory buffer and returns
 * the inflated bytes.
 */
package bioinfo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class CompressionUtil {

	/**
	 * Inflate bytes compressed with java.util.zip.Deflater (zlib format).
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// Only the bytes actually read are copied, so a short last chunk adds no stale bytes from
		// the buffer.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

}
