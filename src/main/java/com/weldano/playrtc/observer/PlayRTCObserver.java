package com.weldano.playrtc.observer;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

/**
 * A class with empty callback bodies rather than an interface. A subclass overrides only the
 * events it cares about, and the rest are silently ignored. Every callback receives the PlayRTC
 * instance that raised it, so one observer can serve several instances and tell them apart.
 */
public class PlayRTCObserver {
  /**
   * 채널에 연결된 상태 전달 콜백.
   *
   * @param rtc           콜백을 받는 전송 객체 PlayRTC
   * @param channelId     채널 아이디
   * @param channelCreateReason 채널 생성 방식 ("connect" 또는 "create")
   */
  public void onConnectChannel(PlayRTC rtc, String channelId, String channelCreateReason) {

  }

  /**
   * 서비스 채널과의 접속이 해제되었을 때 호출되는 콜백.
   *
   * @param rtc         PlayRTC 객체
   * @param disconnectReason 종료 방식 ("disconnect" 또는 "delete")
   */
  public void onDisconnectChannel(PlayRTC rtc, String disconnectReason) {

  }

  /**
   * 다른 사용자가 채널에서 퇴장했을 때 호출되는 콜백.
   */
  public void onOtherDisconnectChannel(PlayRTC rtc, String peerId, String peerUid) {

  }

  /**
   * 에러 발생 콜백
   *
   * <p>
   * PlayRTC 객체 내에서 발생된 오류의 상태, 코드와 설명 메시지를 전달하는 콜백 함수이다.
   * </p>
   *
   * @param rtc          rtc 객체
   * @param status       에러 상태
   * @param code         에러 코드(PlayRTCCode 참고)
   * @param description  에러 상세 설명
   */
  public void onError(PlayRTC rtc, PlayRTC.PlayRTCStatus status, PlayRTC.PlayRTCCode code, String description) {

  }

  /**
   * 상대 피어의 accept 전달 콜백
   *
   * @param rtc           콜백을 받는 전송 객체 PlayRTC
   * @param peerId        상대 피어 ID
   * @param peerUid       상대 피어 UID
   */
  public void onAccept( PlayRTC rtc, String peerId, String peerUid) {

  }


  /**
   * 채널 참여자의 상태 변화 정보 콜백
   *
   * @param rtc           콜백을 받는 전송 객체 PlayRTC
   * @param peerId        상대 피어 ID
   * @param peerUid       상대 피어 UID
   * @param state         채널 사용자 상태
   * @param reason        상태 변화 설명
   */
  public void onStateChange(PlayRTC rtc, String peerId, String peerUid, PlayRTC.PlayRTCStatus state, String reason) {

  }

  /**
   * 채널 내부의 상대 피어의 ring 전달 콜백
   *
   * @param rtc          콜백을 받는 전송 객체 PlayRTC
   * @param peerId       상대 피어 ID
   * @param peerUid      상대 피어 UID
   */
  public void onRing( PlayRTC rtc,String peerId, String peerUid) {

  }

  /**
   * 채널 내부의 상대 피어의 reject 전달 콜백
   *
   * @param rtc           콜백을 받는 전송 객체 PlayRTC
   * @param peerId        상대 피어 ID
   * @param peerUid       상대 피어 UID
   */
  public void onReject( PlayRTC rtc, String peerId, String peerUid) {

  }

  /**
   * 리모트 stream 이 추가되었을 때 호출되는 콜백
   *
   * @param rtc           콜백을 받는 전송 객체 PlayRTC
   * @param peerId        상대 피어 ID
   * @param peerUid       상대 피어 UID
   * @param remoteStream  리모트 stream
   */
  public void onAddRemoteStream(PlayRTC rtc, String peerId, String peerUid, PlayRTCMedia remoteStream) {

  }

  /**
   * 로컬 stream 이 추가되었을 때 호출되는 콜백
   *
   * @param rtc           콜백을 받는 전송 객체 PlayRTC
   * @param stream        로컬 stream
   */
  public void onAddLocalStream(PlayRTC rtc, PlayRTCMedia stream) {

  }

  /**
   * 데이터 stream 이 추가되었을 때 호출되는 콜백
   *
   * @param rtc                콜백을 받는 전송 객체 PlayRTC
   * @param peerId             상대 피어 ID
   * @param peerUid            상대 피어 UID
   * @param data               데이터 stream
   */
  public void onAddDataStream(PlayRTC rtc, String peerId, String peerUid, PlayRTCData data) {

  }

  /**
   * 상대 피어가 보낸 사용자 명령 수신 콜백
   *
   * @param rtc                콜백을 받는 전송 객체 PlayRTC
   * @param peerId             상대 피어 ID
   * @param peerUid            상대 피어 UID
   * @param data               수신한 명령 데이터
   */
  public void onUserCommand( PlayRTC rtc, String peerId, String peerUid, String data) {

  }


}
