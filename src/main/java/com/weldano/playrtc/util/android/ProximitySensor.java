package com.weldano.playrtc.util.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.weldano.playrtc.util.logging.PlayRTCLogger;

/**
 * 단말기의 근접 센서 상태를 관리하는 클래스다
 *
 * <p>안드로이드의 근접 센서 기능을 관리하고 근접 플래그 값을 저장한다.</p>
 *
 * <p>클래스 초기화 직후 근접 플래그는 FAR 상태가 된다.</p>
 *
 * <p>근접 상태와 판정은 NEAR와 FAR로 구분되며, 가까울 때 NEAR 멀 때 FAR 상태가 된다. 즉 근접 상태가 감지되면
 * near가 true로 전환되고 먼 상태가 되면 near가 false로 바뀐다.</p>
 */
@SuppressWarnings("unused")
public final class ProximitySensor implements SensorEventListener {
  /**
   * Records the thread that constructs this object; every public method and both sensor callbacks
   * throw unless they are called on that same thread.
   */
  private final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();
  private final SensorManager sensorManager;
  private final Runnable callback;


  /**
   * Looked up on the first start() and cached. It stays null on a device without a proximity
   * sensor, so stop() does nothing and start() returns false.
   */
  private Sensor sensor = null;

  /**
   * Starts as FAR, so isNear() returns false until the first reading arrives.
   */
  private boolean near = false;

  private static final String TAG = "PlayRTCProximitySensor";


  static ProximitySensor create(Context context, Runnable sensorStateListener) {
    return new ProximitySensor(context, sensorStateListener);
  }


  /**
   * 이 클래스의 생성자를 정의한다.
   *
   * <p>시스템 서비스로부터 센서매니저 객체를 얻어오고 제공받은 근접 센서 감지시 처리 동작을 구현한 객체를 내부 변수로 저장한다</p>
   *
   * @param context 센서매니저 시스템 서비스를 얻기 위한 컨텍스트
   * @param sensorStateListener 근접 센서 감지 상태에 따른 콜백 함수 객체
   */
  private ProximitySensor(Context context, Runnable sensorStateListener) {
    PlayRTCLogger.debug(TAG, TAG + ThreadUtils.describeCurrentThread());
    callback = sensorStateListener;
    sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
  }


  /**
   * 현재 스레드가 이 클래스가 생성된 스레드인지 확인한다.
   *
   * <p>이 클래스 코드가 불러져 사용되고 있는 스레드와 ProximitySensor 클래스가 초기화된 스레드가 같음을 검사하고,
   * 다른 경우에는 예외를 발생시킨다.</p>
   *
   * @throws IllegalStateException 생성된 스레드와 현재 스레드가 다르면 던진다
   */
  private void assertOnThread() {
    if (!threadChecker.isCurrentThread()) {
      throw new IllegalStateException("Method is not called on valid thread");
    }
  }


  /**
   * 이 클래스가 구현하는 SensorEventListener 인터페이스로부터 오버라이드 받은 메소드이다
   *
   * <p>센서의 정확도가 변경되었을 때 호출된다. 신뢰도 상태(accuracy)가
   * {@link SensorManager#SENSOR_STATUS_UNRELIABLE}이면 로그에 기록한다.</p>
   *
   * @param sensor 변경이 발생한 센서
   * @param accuracy {@link SensorManager#SENSOR_STATUS_UNRELIABLE} by the sensor
   */
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    assertOnThread();
    // Throws AssertionError if the event comes from any sensor other than the proximity type.
    ThreadUtils.checkTrue(sensor.getType() == Sensor.TYPE_PROXIMITY);

    if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
      PlayRTCLogger.error(TAG, "The values returned by this sensor cannot be trusted");
    }
  }


  /**
   * 이 클래스가 구현하는 SensorEventListener 인터페이스로부터 오버라이드 받은 메소드이다
   *
   * <p>단말기 센서가 사용중일 때 센서의 값이 변경되어 호출된다. 이 함수는 근접 센서 값이
   * 변경되었을 때 호출되어 거리 값(distance)을 확인하고 이를 기준으로 근접상태 판정
   * NEAR와 FAR를 결정한다. 이러한 결정에 따라 콜백 함수로 결과값이 통보되고 근접 센서값이
   * 로그에 기록된다.</p>
   *
   * <p>측정 값이 센서의 최대 측정 범위보다 작으면 NEAR, 그렇지 않으면 FAR로 판정한다.</p>
   *
   * @param event {@link SensorEvent}.
   */
  @Override
  public final void onSensorChanged(SensorEvent event) {
    assertOnThread();
    // Readings from any other sensor type are rejected with an AssertionError before near is
    // touched.
    ThreadUtils.checkTrue(event.sensor.getType() == Sensor.TYPE_PROXIMITY);

    // Check if this is near/far event.
    float distanceInCentimeters = event.values[0];
    // sensor is non-null here because this listener is only registered in start() with a found
    // sensor. A reading strictly below the maximum range counts as NEAR: with a maximum range of
    // 5.0, a reading of 0.0 is NEAR and a reading of 5.0 is FAR.
    if (distanceInCentimeters < sensor.getMaximumRange()) {
      PlayRTCLogger.debug(TAG, "Proximity sensor => NEAR state");
      near = true;
    } else {
      PlayRTCLogger.debug(TAG, "Proximity sensor => FAR state");
      near = false;
    }

    // Fire event.
    if (callback != null) {
      // The callback runs after near is updated and on this same thread, so it can call isNear()
      // and see the new state.
      callback.run();
    }

    PlayRTCLogger.debug(TAG, "onSensorChanged" + ThreadUtils.describeCurrentThread() + ": accuracy="
        + event.accuracy + ", timestamp=" + event.timestamp + ", distance="
        + event.values[0]);
  }


  /**
   * 어플리케이션에 사용되는 근접센서를 활성화 시킨다.
   *
   * <p>단말기가 근접센서를 가지고 있는 지를 조회하여 근접 센서가 없다면 false를 반환한다.
   * 있다면 센서를 기동시킨다. 이때 반환되는 정상 정보는 근접센서 정보가 변경되어 있는지의
   * 여부와는 상관없으며 단말기가 근접센서를 가지고 있고 정상적으로 기동되었다는 의미다.</p>
   *
   * @return True if the device has a Proximity Sensor, i.e. the activation succeeded, false otherwise.
   */
  public final boolean start() {
    assertOnThread();
    PlayRTCLogger.debug(TAG, "start" + ThreadUtils.describeCurrentThread());

    // The default sensor is queried only once; later start() calls reuse it and just register
    // again.
    if (sensor == null) {
      // Get default Proximity Sensor if it exists.
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

      // If we have a valid sensor, log information about it.
      if (sensor != null) {
        StringBuilder info = new StringBuilder("Proximity sensor: ");
        info.append("name=" + sensor.getName());
        info.append(", vendor: " + sensor.getVendor());
        info.append(", power: " + sensor.getPower());
        info.append(", resolution: " + sensor.getResolution());
        info.append(", max range: " + sensor.getMaximumRange());
        // Version guards keep older platforms from calling sensor methods they do not have.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          info.append(", min delay: " + sensor.getMinDelay());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          info.append(", type: " + sensor.getStringType());
        }
        PlayRTCLogger.debug(TAG, info.toString());
      }
    }

    // The result comes from registerListener, so true means the listener was registered, not that
    // a reading has arrived.
    return (sensor != null) ? sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) : false;
  }


  /**
   * 근접 센서 사용을 중단하고 센서 매니저에 리스너를 등록 해제한다.
   *
   * <p>근접 센서가 존재하는 경우에만 리스너를 해제한다.</p>
   */
  public final void stop() {
    assertOnThread();
    PlayRTCLogger.debug(TAG, "stop" + ThreadUtils.describeCurrentThread());

    // Without a sensor nothing was ever registered, so there is nothing to unregister.
    if (sensor == null) {
      return;
    }
    sensorManager.unregisterListener(this, sensor);
  }


  /**
   * 현재 근접 상태가 NEAR인지 FAR인지를 반환한다.
   *
   * @return True if near, false if far.
   */
  public final boolean isNear() {
    assertOnThread();

    return near;
  }
}
