package com.weldano.playrtc.connector;

/**
 * PlayRTCDataImpl이 보관하는 connector 표식 (호출되는 메소드 없음).
 */
public interface DataConnector {
}
