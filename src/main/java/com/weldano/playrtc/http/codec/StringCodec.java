package com.weldano.playrtc.http.codec;

import com.weldano.playrtc.net.websocket.http.exceptions.InvalidPayloadException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * String 인코딩 및 디코딩을 담당하는 클래스.
 */
public final class StringCodec {
	
	/**
	 * coding error action 정의
	 */
    public static CodingErrorAction errorAction = CodingErrorAction.REPORT;

    /**
     * ByteBuffer형태로 매칭된 버퍼를 문자열로 디코딩
     * @param buffer	디코딩할 버퍼 (position은 유지됨)
     * @return		버퍼 값
     * @throws InvalidPayloadException	UTF-8 디코딩 실패 시 (코드 1007)
     */
    public static String decodeUtf8(ByteBuffer buffer) throws InvalidPayloadException {
        // A new decoder per call, since a CharsetDecoder keeps state; errorAction is read on every
        // call, so changing it affects all later decodes.
        CharsetDecoder newDecoder = Charset.forName("UTF8").newDecoder();
        newDecoder.onMalformedInput(errorAction);
        newDecoder.onUnmappableCharacter(errorAction);
        try {
             // decode consumes the buffer; mark/reset put the position back so the caller can read
             // the same bytes again.
             buffer.mark();
             String stringBuffer = newDecoder.decode(buffer).toString();
             buffer.reset();
             return stringBuffer;
        } catch (CharacterCodingException e) {
            // 1007 is the WebSocket close code for data that does not match the message type, such
            // as invalid UTF-8 in text.
            throw new InvalidPayloadException(1007, e);
        }
    }
    
    /**
     * 바이트 형태로 매칭된 버퍼를 ASCII 문자열로 디코딩
     * @param bArr	디코딩할 바이트 배열
     * @param i		디코딩할 길이
     * @return		버퍼 값
     */
    public static String decodeAscii(byte[] bArr, int i) {
        try {
            // Only bytes 0 to i-1 are decoded; i greater than the array length throws.
            return new String(bArr, 0, i, "ASCII");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports ASCII, so this is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * 문자열 형태로 매칭된 버퍼를 바이트로 인코딩
     * @param str 
     * @return		버퍼 값
     */
    public static byte[] encodeUtf8(String str) {
        try {
            return str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 문자열 형태로 매칭된 버퍼를 바이트로 인코딩
     * @param str
     * @return byte[]	인코딩된 byte[] 반환
     */
    public static byte[] encodeAscii(String str) {
        try {
            // Characters outside ASCII are written as '?' by getBytes.
            return str.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
