/*
 * Opens configured HttpURLConnection objects for HttpClient and turns failures into an error code
 * and message kept in shared fields instead of throwing. toUrl runs first, and its null result
 * passes straight through openConnection, so a malformed address reaches the caller as a null
 * connection with code 6100 still set. Callers read errorCode and errorMessage after a null
 * return.
 */
package com.weldano.playrtc.util.http;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class BaseHttpClient {
  protected Handler handler = new Handler();
  protected Thread workerThread = null;
  protected boolean keepRunning = true;

  /**
   * Both timeouts are in milliseconds and apply to every connection opened here: 4 seconds to
   * connect and 30 seconds per read.
   */
  protected int connectTimeout = 4000;
  protected int readTimeout = 30000;

  protected int errorCode = 0;
  protected String errorMessage = "";


  protected final HttpURLConnection openConnection(URL url, String method) {
    HttpURLConnection conn = null;

    // 잘못된 URL이면 toUrl()에서 설정된 오류 정보를 유지한 채 null을 반환한다
    if (url == null) {
      return null;
    }

    // SocketTimeoutException and ProtocolException are subclasses of IOException, so their catch
    // clauses must come before the IOException one; each failure stores its own code and returns
    // null.
    try {
      if (url.getProtocol().toLowerCase(Locale.KOREA).equals("https")) {
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        conn = https;
      } else {
        conn = (HttpURLConnection) url.openConnection();
      }

      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);

      conn.setRequestMethod(method);

      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(true);

      // POST and PUT get an output stream and a form-encoded content type, which match the body
      // that HttpClient.writeBody builds.
      if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
      }
    } catch (SocketTimeoutException e1) {
      // 연결 시간 초과 예외처리
      e1.printStackTrace();
      errorCode = 6000;
      errorMessage = e1.getLocalizedMessage();

      return null;
    } catch (ProtocolException e2) {
      e2.printStackTrace();
      errorCode = 6001;
      errorMessage = e2.getLocalizedMessage();

      return null;
    } catch (IOException e) {
      e.printStackTrace();
      errorCode = 6002;
      errorMessage = e.getLocalizedMessage();

      return null;
    }

    return conn;
  }


  public final URL toUrl(String strUrl) {
    URL url = null;

    try {
      url = new URL(strUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      errorCode = 6100;
      errorMessage = e.getLocalizedMessage();
    }

    return url;
  }
}
