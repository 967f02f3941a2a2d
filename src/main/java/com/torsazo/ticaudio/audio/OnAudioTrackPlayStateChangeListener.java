package com.torsazo.ticaudio.audio;

/**
 * 播放状态的回调状态.
 */

public interface OnAudioTrackPlayStateChangeListener {

    /**
     * 音频播放之前调用 .
     *
     * @param childCount 子 track 的个数.
     */
    void onPrepared(int childCount);

    /**
     * 播放开始的时候触发 .
     */
    void onPlaying();

    /**
     * 正在播放的过程中的回调,由于我们是分 chunk播放的 , 所以只返回总进度和当前进度.
     *
     * @param status 如果是正常的播放进度 , status 为 true .
     * @param curProcess 播放到多少 ms 了.
     * @param totalDuration 总时长 , 这个是真实的时长 ,
     */
    void onProgress(boolean status, int curProcess, int totalDuration);

    /**
     * 播放暂停的回调.
     */
    void onPlayPaused();

    /**
     * 播放完成的回调.
     */
    void onPlayComplete();


    /**
     * 播放出错的回调 .
     */
    void onPlayError();


}
