package com.torsazo.ticaudio.convert;

/**
 * Field-by-field copy of the 44-byte canonical WAV header. Both constructors leave
 * riffChunkDataSize and dataChunkDataSize at 0, so the writer must fill them in once the data
 * length is known.
 */
public class WAVHeader {
    //RIFF头部分
    //4个字节，内容是RIFF 标识RIFF
    public byte riffChunkID[] = new byte[4];
    /*
    4个字节，表示后面整个data数据块大小
    size of wave section =	(36 + SubChunkSize)
    or more exactly:	size of wave section =	8 + ChunkSize
    */
    public int riffChunkDataSize;
    //4个字节，内容是WAVE   表示WAV
    public byte format[] = new byte[4];

    //FMT部分
    //以下是 WAV 文件格式的 2nd 部分 – 格式块
    //4个字节，“fmt ” 子块标识符 标识fmt
    public byte fmtChunkId[] = new byte[4];
    //4个字节，1-4 fmt 区块的大小; 下一个字节开始，一直到此区块的结尾 该值为 16。
    public int fmtChunkDataSize;
    /*
                AudioFormat为1时，表示数据为线性PCM编码，数据为整数据类型（以二进制补码表示）
   	音频格式，PCM = 1(即，Linear Quantization)，大于1的值表示有压缩的格式，如 IEEE 浮点数字或8-bit ITU-T G.711 A-law，这里是1
                */
    public short audioFormat;
    //声道数，2个字节 单声道(Mono) = 1, 立体声(Stereo) = 2,以此类推
    public short numChannels;

    //采样率（比如44100）,4个字节 采样频率 (每秒样本数), 每个通道的
    public int sampleRate;
    //表示数据传输速率，它表示每秒从存储媒介的读取的数据量，比如192000
    public int byteRate;
    //块对齐，2个字节
    public short blockAlign;
    //每个样本的数据位数
    public short bitsPerSample;

    //数据块部分 体
    //4个字节，“data” 子块的ID
    public byte dataChunkId[] = new byte[4];
    // 4个字节，data SubChunk 的大小
    public int dataChunkDataSize;

    public WAVHeader() {
        riffChunkID[0] = 'R';
        riffChunkID[1] = 'I';
        riffChunkID[2] = 'F';
        riffChunkID[3] = 'F';
        format[0] = 'W';
        format[1] = 'A';
        format[2] = 'V';
        format[3] = 'E';
        fmtChunkId[0] = 'f';
        fmtChunkId[1] = 'm';
        fmtChunkId[2] = 't';
        fmtChunkId[3] = ' ';
        fmtChunkDataSize = 16;
        audioFormat = 1;
        numChannels = 1;

        sampleRate = 16000;
        bitsPerSample = 16;
        // Bytes per sample frame. The formula leaves out numChannels, so it only holds while the
        // header is mono. 16 bits gives 2.
        blockAlign = (short) (bitsPerSample / 8);
        // 16000 Hz times 2 bytes gives 32000 bytes per second.
        byteRate = sampleRate * blockAlign;

        dataChunkId[0] = 'd';
        dataChunkId[1] = 'a';
        dataChunkId[2] = 't';
        dataChunkId[3] = 'a';
    }

    /**
     * Same header as the default constructor but with a caller-chosen rate. For example, 44100
     * gives a byteRate of 88200.
     */
    public WAVHeader(int sampleRate) {
        riffChunkID[0] = 'R';
        riffChunkID[1] = 'I';
        riffChunkID[2] = 'F';
        riffChunkID[3] = 'F';
        format[0] = 'W';
        format[1] = 'A';
        format[2] = 'V';
        format[3] = 'E';
        fmtChunkId[0] = 'f';
        fmtChunkId[1] = 'm';
        fmtChunkId[2] = 't';
        fmtChunkId[3] = ' ';
        fmtChunkDataSize = 16;
        audioFormat = 1;
        numChannels = 1;
        this.sampleRate = sampleRate;
        bitsPerSample = 16;
        blockAlign = (short) (bitsPerSample / 8);
        byteRate = sampleRate * blockAlign;

        dataChunkId[0] = 'd';
        dataChunkId[1] = 'a';
        dataChunkId[2] = 't';
        dataChunkId[3] = 'a';
    }
}
