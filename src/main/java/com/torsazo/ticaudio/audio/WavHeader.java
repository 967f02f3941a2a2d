/*
 * Holds the fields of a canonical RIFF/WAVE file header as a mutable bean, with a getter and
 * setter pair per field and a toString that prints them all. Every field starts at null or zero
 * until set. The setters store values as given, so nothing here checks the marker strings or keeps
 * the derived fields consistent with one another. Four-byte unsigned header fields are held in
 * long and two-byte ones in int, so their full unsigned ranges fit without turning negative.
 */
package com.torsazo.ticaudio.audio;

public class WavHeader {
    private String chunkdescriptor = null;//String 4字节 文件的标志，必须是\"RIFF\"
    /**
     * In the standard layout this counts the bytes after the first eight, so with a 44-byte header
     * it equals 36 plus subchunk2size, e.g. 36 + 1000 = 1036.
     */
    private long chunksize = 0;//long 四字节 文件的大小，小端模式字节序
    private String waveflag = null;//String 4字节 Wave文件的标志，必须是WAVE
    private String fmtsubchunk = null;//String 4字节 波形格式标志，必须是"fmt "(含末尾空格)
    private long subchunk1size = 0;//long 四字节 音频属性，16 bytes specific format
    private int audioformat = 0;//int 2字节 2byte 音频格式 PCM = 1
    private int numchannels = 0;//int 2字节 2byte 声道数：单声道 = 1，双声道 = 2
    private long samplerate = 0;//long 4字节 4byte 采样率：每个声道的采样数。采样率越高，声音的质量越好 8000，22050，44100， Hz
    /**
     * Equals samplerate times blockalign; for 44100 Hz, 2 channels and 16 bits that is 44100 * 4 =
     * 176400, but no setter here computes or checks it.
     */
    private long byterate = 0;//long 4字节 每秒传输的字节数，其值为采样频率乘以单次采样数据大小，(Sample Rate * Bits Per Sample * Channels) / 8
    /**
     * For 2 channels at 16 bits this is 2 * 16 / 8 = 4 bytes per sample frame; a reader stepping
     * through the data chunk must advance by this amount to stay on frame boundaries.
     */
    private int blockalign = 0;//int 2字节 块对齐（字节），其值为单次采样数据大小乘以通道数
    private int bitspersample = 0;//int 2字节 单次采样数据大小，大小8、16、32，一个采样占多少个bit 8、16、32
    private String datasubchunk = null;//4字节 数据的标志，内容为data
    private long subchunk2size = 0;//long 4字节 纯数据长度
    /**
     * Not one of the header fields described above; this class only stores it and prints it in
     * toString.
     */
    private int len = 0;

    public String getChunkdescriptor() {
        return this.chunkdescriptor;
    }

    public void setChunkdescriptor(String chunkdescriptor) {
        this.chunkdescriptor = chunkdescriptor;
    }

    public long getChunksize() {
        return this.chunksize;
    }

    public void setChunksize(long chunksize) {
        this.chunksize = chunksize;
    }

    public String getWaveflag() {
        return this.waveflag;
    }

    public void setWaveflag(String waveflag) {
        this.waveflag = waveflag;
    }

    public String getFmtsubchunk() {
        return this.fmtsubchunk;
    }

    public void setFmtsubchunk(String fmtsubchunk) {
        this.fmtsubchunk = fmtsubchunk;
    }

    public long getSubchunk1size() {
        return this.subchunk1size;
    }

    public void setSubchunk1size(long subchunk1size) {
        this.subchunk1size = subchunk1size;
    }

    public int getAudioformat() {
        return audioformat;
    }

    public void setAudioformat(int audioformat) {
        this.audioformat = audioformat;
    }

    public int getNumchannels() {
        return numchannels;
    }

    public void setNumchannels(int numchannels) {
        this.numchannels = numchannels;
    }

    public long getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(long samplerate) {
        this.samplerate = samplerate;
    }

    public long getByterate() {
        return byterate;
    }

    public void setByterate(long byterate) {
        this.byterate = byterate;
    }

    public int getBlockalign() {
        return blockalign;
    }

    public void setBlockalign(int blockalign) {
        this.blockalign = blockalign;
    }

    public int getBitspersample() {
        return bitspersample;
    }

    public void setBitspersample(int bitspersample) {
        this.bitspersample = bitspersample;
    }

    public String getDatasubchunk() {
        return datasubchunk;
    }

    public void setDatasubchunk(String datasubchunk) {
        this.datasubchunk = datasubchunk;
    }

    public long getSubchunk2size() {
        return subchunk2size;
    }

    public void setSubchunk2size(long subchunk2size) {
        this.subchunk2size = subchunk2size;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    @Override
    public String toString() {
        // Builds a single-line dump of every field in declaration order, including len, so a
        // header read from a file can be inspected in one string.
        return "WavHeader{" +
                "chunkdescriptor=" + chunkdescriptor +
                ", chunksize=" + chunksize +
                "', waveflag='" + waveflag + '\'' +
                ", fmtsubchunk='" + fmtsubchunk + '\'' +
                ", subchunk1size=" + subchunk1size +
                ", audioformat=" + audioformat +
                ", numchannels=" + numchannels +
                ", samplerate=" + samplerate +
                ", byterate=" + byterate +
                ", blockalign=" + blockalign +
                ", bitspersample=" + bitspersample +
                ", datasubchunk='" + datasubchunk + '\'' +
                ", subchunk2size=" + subchunk2size +
                ", len=" + len +
                '}';
    }
}
