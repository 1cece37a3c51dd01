/*
 * Stand-in for the PCM helper of the simplesound library (simplesound.pcm), which can't be had
 * here: writes a RIFF/WAVE header for the given format, followed by the raw little-endian PCM data.
 */
package simplesound.pcm;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PcmAudioHelper {

    public static void convertRawToWav(final WavAudioFormat format, final File raw, final File wav) throws IOException {
        final int dataLength = (int) raw.length();
        final int blockAlign = format.channels * format.sampleSizeInBits / 8;
        try (InputStream in = new FileInputStream(raw);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) format.channels));
            out.writeInt(Integer.reverseBytes(format.sampleRate));
            out.writeInt(Integer.reverseBytes(format.sampleRate * blockAlign));
            out.writeShort(Short.reverseBytes((short) blockAlign));
            out.writeShort(Short.reverseBytes((short) format.sampleSizeInBits));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
