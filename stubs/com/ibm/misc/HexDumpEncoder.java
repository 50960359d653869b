// Stand-in for the runtime's hex dump encoder, which can't be had here: a small
// working one that writes a line for every 16 bytes, with the offset, the bytes
// in hex and their printable characters.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.read(line)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                text.append(i < n ? String.format("%02X ", line[i] & 0xFF) : "   ");
            }
            for (int i = 0; i < n; i++) {
                char c = (char) (line[i] & 0xFF);
                text.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            text.append('\n');
            out.write(text.toString().getBytes("US-ASCII"));
            offset += n;
        }
    }

    // Dumps the remaining bytes of the buffer, which are consumed
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(new ByteArrayInputStream(bytes), out);
    }
}
