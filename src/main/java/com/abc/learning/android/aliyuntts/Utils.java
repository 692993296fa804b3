/*
 * File helpers for the synthesized audio: the task folder, and the WAV header that turns the raw
 * PCM a task appended into a playable file.
 */
package com.abc.learning.android.aliyuntts;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class Utils {
    private static final int HEADER_SIZE = 44;

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Rewrites the file as a 16-bit mono PCM WAV at sampleRate. The file holds raw PCM, or a WAV
     * whose header was fixed earlier and to which more PCM was appended; either way its audio is
     * kept and the header's sizes are taken from it.
     */
    public static void fixWavHeader(String path, int sampleRate) throws IOException {
        File file = new File(path);
        byte[] content = Files.readAllBytes(file.toPath());
        boolean hasHeader = content.length >= HEADER_SIZE
                && new String(content, 0, 4, "US-ASCII").equals("RIFF")
                && new String(content, 8, 4, "US-ASCII").equals("WAVE");
        int offset = hasHeader ? HEADER_SIZE : 0;
        int dataSize = content.length - offset;
        ByteBuffer wav = ByteBuffer.allocate(HEADER_SIZE + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
        wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes("US-ASCII")).putInt(dataSize).put(content, offset, dataSize);
        Files.write(file.toPath(), wav.array());
    }
}
