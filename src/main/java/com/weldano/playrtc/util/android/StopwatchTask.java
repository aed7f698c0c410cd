package com.weldano.playrtc.util.android;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 지정된 주기마다 또는 한 번 타이머 만료를 알리는 타이머 작업 클래스다
 *
 * <p>지정된 인터벌마다 또는 단발성으로 타이머가 만료되는 시점에 콜백 요청을 하여
 * 비동기 처리를 수행하도록 한다.</p>
 */
public final class StopwatchTask extends TimerTask {


  private Timer timer = null;
  private TimerCallback callback = null;

  private long startTime = 0;
  /**
   * 0 means idle and 1 means running.
   */
  private int state = 0;


  /**
   * 타이머가 만료될 때 호출될 콜백을 정의한다
   *
   * <p>지정된 인터벌로 반복하여 만료될 때 또는 단발성으로 한번 만료될 때 이 콜백이 호출된다.</p>
   */
  public interface TimerCallback {
    void onElapsed();
  }


  /**
   * Returns the milliseconds since the last start and goes back to idle. Before any start,
   * startTime is 0, so the result is the raw current time in milliseconds.
   */
  public final long stopAndMeasure() {
    long elapsed = System.currentTimeMillis() - startTime;

    // The timer is cancelled only while running, so an idle call just measures and resets.
    if ((state == 1) && (timer != null)) {
      timer.cancel();
    }

    state = 0; //idle
    startTime = 0;

    return elapsed;
  }


  public final void startRepeating(long interval, TimerCallback listener) {
    stopAndMeasure();

    timer = new Timer();
    callback = listener;
    startTime = System.currentTimeMillis();
    // The first run comes after one interval, then every interval milliseconds at a fixed rate. An
    // interval of 1000 fires at about 1 s, 2 s and 3 s.
    timer.scheduleAtFixedRate(newTask(), interval, interval);
    state = 1; //running
  }


  public final void startOnce(TimerCallback listener) {
    stopAndMeasure();

    timer = new Timer();
    callback = listener;
    startTime = System.currentTimeMillis();
    // Fires once, 2000 ms after the call.
    timer.schedule(newTask(), 2000);
    state = 1; //running
  }


  /**
   * A TimerTask that was scheduled once cannot be scheduled again, so each start schedules a new
   * one that calls run.
   */
  private TimerTask newTask() {
    return new TimerTask() {
      @Override
      public void run() {
        StopwatchTask.this.run();
      }
    };
  }


  /**
   * 이 클래스가 구현하는 {@link java.util.TimerTask} 클래스로부터 오버라이드 받은 메소드로 타이머 만료시 호출된다
   *
   * <p>등록된 콜백이 있으면 호출한다.</p>
   */
  @Override
  public final void run() {
    if (callback != null) callback.onElapsed();
  }
}
