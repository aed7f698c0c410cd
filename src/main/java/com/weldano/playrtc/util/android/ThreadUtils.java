package com.weldano.playrtc.util.android;

import android.os.Handler;
import android.os.Looper;

/**
 * 이 클래스는 PlayRTC 내에서 사용되는 Android OS 스레드 처리 관련 유틸리티다.
 * <p>
 * 안드로이드 환경에서 UI 스레드를 조작하고 제어하는 데 핵심적인 유틸 역할을 수행한다.
 * 메인 스레드를 얻고, 이 스레드의 핸들러를 얻어 처리할 객체를 생성하고 필요한 동작을 지연 혹은 즉시 실행시킨다.
 */
public final class ThreadUtils {

  /**
   * Created on the first call made off the main thread and reused afterwards.
   */
  private static Handler mainHandler = null;

  /**
  * 현재 실행중인 스레드 정보를 얻기 위한 함수다. 
  *
  * <p>실행되고 있는 스레드를 로깅 혹은 디버깅 목적으로 얻기 위해 사용된다.</p>
  *
  * @return 현재 실행중인 스레드 이름과 ID를 반환한다.
  */
  public static String describeCurrentThread() {
    return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
  }


  /**
  * 메인 스레드의 핸들러를 통해 UI 스레드를 조작하기 위한 함수다.
  *
  * <p>이 함수는 UI 스레드에서 동작할 내용을 Runnable 객체로 전달받는다.
  * 현재 스레드가 메인 스레드이면 즉시 실행하고, 그렇지 않으면
  * 메인 스레드의 핸들러에 전달하여 실행시킨다.</p>
  *
  * @param runnable 스레드에서 실행되어야 하는 기능의 함수를 구현한 메소드를 갖는 객체
  */
  public static void runOnUiThread(Runnable runnable) {
    // On the main thread the runnable runs before this method returns. Elsewhere this returns at
    // once and the runnable runs later on the main thread.
    if (isMainThread() == true)
      runnable.run();
    else {
      if (mainHandler == null)
        mainHandler = createMainHandler();

      mainHandler.post(runnable);
    }
  }


  /**
  * 메인 스레드의 핸들러를 통해 UI 스레드를 조작하기 위한 함수다.
  *
  * <p>이 함수는 UI 스레드에서 동작할 내용을 Runnable 객체로 전달받는다.
  * 현재 스레드가 메인 스레드이면 즉시 실행하고, 그렇지 않으면
  * 메인 스레드의 핸들러에 전달하여 지정된 시간 후에 실행시킨다.</p>
  *
  * @param runnable 스레드에서 실행되어야 하는 기능의 함수를 구현한 메소드를 갖는 객체
  * @param delayMillis 일정 시간 후에 실행하고자 할 때 지정할 delay 시간
  */
  public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
    // On the main thread the delay is ignored and the runnable runs immediately.
    if (isMainThread() == true)
      runnable.run();
    else {
      if (mainHandler == null)
        mainHandler = createMainHandler();

      // A zero or negative delay posts without waiting.
      if (delayMillis <= 0)
        mainHandler.post(runnable);
      else
        mainHandler.postDelayed(runnable, delayMillis);
    }
  }


  /**
  * 현재 스레드가 생성 시점의 스레드와 같은 지 판단하기 위한 스레드 점검 클래스다.
  *
  * <p>생성자를 통해 해당 스레드의 ID를 내부에 저장해 두고
  * 나중에 호출된 스레드의 ID가 보관중인 스레드의 ID와 같은 지를 판단한다.</p>
  */
  public static final class ThreadChecker {
    private final Long threadId;


    /**
     * Must be constructed on the thread that later calls are to be checked against.
     */
    public ThreadChecker() {
      // 스레드 ID를 저장한다.
      threadId = Thread.currentThread().getId();
    }


    public final boolean isCurrentThread() {
      // Compares thread ids by value; the current id is boxed to Long before equals.
      return threadId.equals(Thread.currentThread().getId());
    }
  }


  /**
  * 주어진 {@code condition}이 true인지 확인하는 함수다
  *
  * <p>함수가 호출될 때 주어진 조건이 false이면 예외를 발생시킨다.</p>
  *
  * @param condition 예외 조건을 판단받아야 할 상태 변수
  */
  public static void checkTrue(boolean condition) {
    if (!condition) {
      // AssertionError is an Error, so handlers that catch only Exception will not stop it.
      throw new AssertionError("Expected condition to be true");
    }
  }


  /**
  * 현재 실행중인 스레드가 메인 스레드인 지 판단하기 위한 함수다.
  *
  * <p>메인 루퍼의 스레드와 현재 스레드가 같은 지를 검사함으로써 판단된다.</p>
  *
  * @return 현재 스레드가 main 스레드이면 true 그렇지 않은 경우 false를 반환한다.
  */
  private static boolean isMainThread() {
    // Compares Thread objects by identity against the main looper's thread.
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }


  /**
  * 메인 루퍼에 연결된 핸들러를 생성한다.
  *
  * @return 메인 스레드에서 작업을 실행하는 핸들러
  */
  private static Handler createMainHandler() {
    return new Handler(Looper.getMainLooper());
  }
}
