/*
 * Mutable holder pairing a token string and an Integer named old with one WebSocket connection,
 * read and replaced through getters and setters.
 */
package com.torsazo.ticdevice.wifi_plugin.socket;

import org.java_websocket.WebSocket;

public class SocketListener {
    private String token;
    private Integer old;
    /**
     * Stays null until setClientConn is called.
     */
    private WebSocket clientConn = null;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getOld() {
        return old;
    }

    public void setOld(Integer old) {
        this.old = old;
    }

    public WebSocket getClientConn() {
        return clientConn;
    }

    public void setClientConn(WebSocket clientConn) {
        this.clientConn = clientConn;
    }
}
