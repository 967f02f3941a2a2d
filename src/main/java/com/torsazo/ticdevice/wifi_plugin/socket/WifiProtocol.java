package com.torsazo.ticdevice.wifi_plugin.socket;

/**
 * Wifi 协议 请求+响应
 * 请求 | 请求值
 */
public interface WifiProtocol {

    /**
     * These codes travel in the two-byte cmder field, so they must stay within 0..65535.
     */
    interface WifiRequest {
        //硬件握手
        int HANDSHAKE = 1;
        //心跳包
        int HEARTBEAT_PONG = 3;
        //测速
        int SPEED_TEST = 100;
        //获取文件列表
        int GET_FILE_LIST = 11;
        //文件同步
        int FILE_SYNC = 12;
        //文件删除
        int FILE_DELETE = 14;
        //文件同步停止
        int FILE_SYNC_STOP = 15;
        //获取日志文件
        int GET_LOG = 101;

    }

    /**
     * Several values repeat request codes, e.g. HEARTBEAT_PING and HEARTBEAT_PONG are both 3.
     * Response 12 and 13 split status from content.
     */
    interface WifiResponse {
        //未定义错误
        int UNIVERSAL_ERR = 0;
        //密钥请求
        int HANDSHAKE = 1;
        //问候
        int SAY_HELLO = 2;
        //手表推送心跳
        int HEARTBEAT_PING = 3;
        //关闭 wifi
        int WIFI_CLOSE = 4;
        //手表信息
        int TIPS = 5;
        //测速波包
        int SPEED_TEST = 100;
        //获取文件列表
        int GET_FILE_LIST = 11;
        //文件同步状态
        int FILE_SYNC_STATUS = 12;
        //文件同步内容
        int FILE_SYNC_CONTENT = 13;
        //文件删除
        int FILE_DELETE = 14;
        //文件同步停止
        int FILE_SYNC_STOP = 15;
        //log 文件
        int GET_LOG = 101;

    }

    //websocket 默认8081
    int WEB_SOCKET_PORT = 8081;

}
