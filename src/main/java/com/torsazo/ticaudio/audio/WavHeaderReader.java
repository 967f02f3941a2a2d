/*
 * Parses the header once, in the constructor, from a stream that is closed afterwards.
 * getWavHeader exposes whatever fields were read, and isSuccess tells whether a RIFF/WAVE header
 * with a "fmt " chunk ahead of its "data" chunk was found. Integers are read little-endian, byte
 * by byte. An I/O error, including a file that ends mid-header, gives success false rather than an
 * exception.
 */
package com.torsazo.ticaudio.audio;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the RIFF/WAVE header of a file into a {@link WavHeader}. The "fmt " and "data" chunks
 * are found by walking the chunk list, so chunks between them are skipped; len is the byte
 * offset where the sample data starts (44 for a canonical header).
 */
public class WavHeaderReader {

    private final WavHeader wavHeader = new WavHeader();
    private boolean success;

    public WavHeaderReader(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            success = read(in);
        } catch (IOException e) {
            success = false;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public WavHeader getWavHeader() {
        return wavHeader;
    }

    private boolean read(DataInputStream in) throws IOException {
        wavHeader.setChunkdescriptor(readId(in));
        wavHeader.setChunksize(readU32(in));
        wavHeader.setWaveflag(readId(in));
        if (!"RIFF".equals(wavHeader.getChunkdescriptor()) || !"WAVE".equals(wavHeader.getWaveflag())) {
            return false;
        }
        // Counts the bytes consumed so far: the RIFF id, its size and the WAVE tag. For a
        // canonical file this is 12 + 8 + 16 for "fmt ", then + 8 for the data chunk header, which
        // gives len 44.
        int offset = 12;
        boolean fmtFound = false;
        while (true) {
            String id = readId(in);
            long size = readU32(in);
            offset += 8;
            if ("fmt ".equals(id)) {
                wavHeader.setFmtsubchunk(id);
                wavHeader.setSubchunk1size(size);
                wavHeader.setAudioformat(readU16(in));
                wavHeader.setNumchannels(readU16(in));
                wavHeader.setSamplerate(readU32(in));
                wavHeader.setByterate(readU32(in));
                wavHeader.setBlockalign(readU16(in));
                wavHeader.setBitspersample(readU16(in));
                // Skips any fmt bytes beyond the 16 read here, for example 2 more for an 18-byte
                // fmt chunk.
                skipFully(in, size - 16);
                fmtFound = true;
            } else if ("data".equals(id)) {
                wavHeader.setDatasubchunk(id);
                wavHeader.setSubchunk2size(size);
                wavHeader.setLen(offset);
                // Returns at the first data chunk without reading any samples; a data chunk that
                // comes before any fmt chunk yields false.
                return fmtFound;
            } else {
                // RIFF chunks are padded to even length, so an odd-size chunk is followed by one
                // pad byte, which is skipped here and counted in offset.
                skipFully(in, size + (size & 1));
                offset += (int) (size & 1);
            }
            offset += (int) size;
        }
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int readU16(DataInputStream in) throws IOException {
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    private static long readU32(DataInputStream in) throws IOException {
        // Kept as a long so that sizes at or above 2^31 stay positive.
        return readU16(in) | ((long) readU16(in) << 16);
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            // skipBytes may skip fewer bytes than asked and returns 0 at end of stream; that case
            // becomes an IOException and so success false.
            int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new IOException("truncated WAV header");
            }
            n -= skipped;
        }
    }
}
