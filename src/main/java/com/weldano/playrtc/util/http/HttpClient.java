/*
 * Sends GET, POST and PUT requests, each on a new worker thread, and delivers the result to
 * listeners on the main looper. Each thread runs the same steps: build the URL and connection
 * through BaseHttpClient, apply the caller's headers, write a form body for POST and PUT, read the
 * status code, status message, Set-Cookie values and body, then disconnect. Failures up to and
 * during the body read go to onResponse with a code set by this client, while a body that was
 * read, whatever its HTTP status, goes to onResponseBody. errorCode, errorMessage, cookies and
 * workerThread are instance fields that every request on the same client writes.
 */
package com.weldano.playrtc.util.http;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpClient extends BaseHttpClient {
  private static final String TAG = HttpClient.class.getSimpleName();

  /**
   * Holds the Set-Cookie header values of the last response handled by any request on this client,
   * or null when that response had none.
   */
  private List cookies = null;


  /**
   * The code and message arrive as arguments, so the posted runnable delivers the values they had
   * when this was called, not later contents of errorCode and errorMessage. Nothing is posted when
   * the request has no listener; otherwise onResponse runs on the main thread.
   */
  private void notifyCallback(final HttpRequest request, final int httpCode, final String httpMessage) {
    final ResponseListener listener = (ResponseListener) request.getListener();

    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          listener.onResponse(httpCode, httpMessage, request.getUserData());
        }
      });
    }
  }


  /**
   * Returns true when there is nothing to send or the body was written, and false after storing an
   * error code. Only the exact uppercase strings POST and PUT produce a body, which matches the
   * methods that post and put set.
   */
  private boolean writeBody(HttpRequest request, HttpURLConnection conn) {
    String method = request.getMethod();
    ArrayList params = request.getParams();

    if (params == null) {
      return true;
    }

    if ((method.equals("POST")) || (method.equals("PUT"))) {
      StringBuffer reqBodyBuffer = new StringBuffer(512);
      Iterator iter = params.iterator();
      byte[] sendBuffer = null;

      // Each pair becomes URL-encoded name=value, or the value unchanged when the name is null or
      // empty, and pairs are joined by &; for example (a, "x y") and ("", "k=1") give "a=x+y&k=1".
      while (iter.hasNext()) {
        NameValuePair nvPair = (NameValuePair) iter.next();
        String key = nvPair.getName();
        String value = nvPair.getValue();

        try {
          if ((key != null) && (key.length() > 0)) {
            reqBodyBuffer.append(new StringBuilder(String.valueOf(URLEncoder.encode(key, "utf-8"))).append("=").append(URLEncoder.encode(value, "utf-8")).toString());
          } else {
            reqBodyBuffer.append(value);
          }
        } catch (UnsupportedEncodingException e) {
          errorCode = 6400;
          errorMessage = e.getLocalizedMessage();

          return false;
        }

        if (iter.hasNext() == true)  reqBodyBuffer.append("&");
      }

      // Content-Length counts the bytes produced by getBytes(), which uses the platform default
      // charset, not the number of characters.
      sendBuffer = reqBodyBuffer.toString().getBytes();
      conn.setRequestProperty("Content-Length", ""+Integer.toString(sendBuffer.length));

      DataOutputStream os;

      try {
        // Getting the output stream opens the connection, so every header must already be set
        // before writeBody is called.
        os = new DataOutputStream(conn.getOutputStream());
      } catch (IOException e) {
        e.printStackTrace();
        errorCode = 4000;
        errorMessage = e.getLocalizedMessage();

        return false;
      }

      // On a write failure the stream is closed once more with its own exception ignored, and code
      // 6200 is reported.
      try {
        os.write(sendBuffer);
        os.flush();
        os.close();
      } catch (IOException ex) {
        ex.printStackTrace();
        try {
          os.close();
        } catch (IOException e1) {
        }

        errorCode = 6200;
        errorMessage = ex.getLocalizedMessage();

        return false;
      }
    }

    return true;
  }


  /**
   * Sends a GET with no body and returns at once; the result arrives later through the listener on
   * the main thread. Params are cleared, so writeBody would have nothing to send even if it were
   * reached.
   */
  public final void get(final String url, final ArrayList headers,
                        final Object userData, final ResponseListener listener) {
    final HttpRequest request = new HttpRequest();

    request.setUrl(url);
    request.setMethod("GET");
    request.setHeaders(headers);
    request.setListener(listener);
    request.setUserData(userData);
    request.reset();

    request.setParams((ArrayList) null);
    // Each call replaces workerThread, so the field refers only to the latest request started on
    // this client.
    workerThread = new Thread(new Runnable() {
      public void run() {
        URL url = toUrl(request.getUrl());
        String method = request.getMethod();
        HttpURLConnection conn = openConnection(url, method);

        // A null connection means toUrl or openConnection has already stored the code and message
        // reported here.
        if (conn == null) {
          notifyCallback(request, errorCode, errorMessage);
          return;
        }

        // Headers are applied before any body is written, because once the output stream or the
        // response is requested the connection is open and request properties can no longer be
        // set.
        ArrayList requestHeaders = request.getHeaders();

        if (requestHeaders != null) {
          Iterator iter = requestHeaders.iterator();

          while (iter.hasNext()) {
            NameValuePair nvPair = (NameValuePair) iter.next();
            String key = nvPair.getName();
            String value = nvPair.getValue();

            conn.setRequestProperty(key, value);
          }
        }

        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);

        if ((method.equalsIgnoreCase("POST")) || (method.equalsIgnoreCase("PUT"))) {
          if (writeBody(request, conn) == false) {
            conn.disconnect();
            notifyCallback(request, errorCode, errorMessage);
            return;
          }
        }

        // An IOException whose message contains "authentication challenge" is treated as status
        // 401, and processing goes on to read the error stream; any other failure ends the request
        // with code 6300 through onResponse.
        try {
          errorCode = conn.getResponseCode();
        } catch (IOException e1) {
          e1.printStackTrace();
          if (e1.getMessage().contains("authentication challenge")) {
            errorCode = 401;
          } else {
            conn.disconnect();
            errorCode = 6300;
            errorMessage = e1.getLocalizedMessage();
            notifyCallback(request, errorCode, errorMessage);
            return;
          }
        }

        try {
          // A failed status-message read does not end the request; the exception text becomes the
          // message passed on instead.
          errorMessage = conn.getResponseMessage();
        } catch (IOException e1) {
          e1.printStackTrace();
          errorMessage = e1.getLocalizedMessage();
        }

        Map headerFields = conn.getHeaderFields();

        if (headerFields.containsKey("Set-Cookie")) {
          cookies = (List) headerFields.get("Set-Cookie");
        } else {
          cookies = null;
        }

        // Integer division by 200 sorts statuses: 200 to 399 give 1 and read the normal stream,
        // e.g. 204/200 = 1 and 302/200 = 1, while 404/200 = 2 and 500/200 = 2 read the error
        // stream.
        int responseCategory = errorCode / 200;
        InputStream es = null;

        try {
          // getInputStream throws for error statuses, which is why they use getErrorStream; an
          // IOException here is reported as 6300 through onResponse.
          if (responseCategory == 1) es = conn.getInputStream();
          else es = conn.getErrorStream();
          // An error status without a body has no error stream; it is read as an empty body.
          if (es == null) es = new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
          errorCode = 6300;
          errorMessage = e.getLocalizedMessage();
          notifyCallback(request, errorCode, errorMessage);

          conn.disconnect();
          return;
        }

        StringBuilder response = new StringBuilder();
        InputStreamReader read_reader = null;

        // UTF-8 is a charset every Java platform must support, so this catch is not expected to
        // run.
        try {
          read_reader = new InputStreamReader(es, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(read_reader);
        String line = "";

        try {
          // readLine drops line terminators, so a body of "a\nb" reaches the listener as "ab".
          while ((line = reader.readLine()) != null) {
            response.append(line);
          }
        } catch (IOException e) {
          // A read failure closes the reader and the connection, then reports code 6300 through
          // onResponse instead of delivering a body.
          try {
            reader.close();
            read_reader.close();
            conn.disconnect();
          } catch (IOException closeException) { }

          errorCode = 6300;
          errorMessage = e.getLocalizedMessage();
          notifyCallback(request, errorCode, errorMessage);
          return;
        }

        try {
          reader.close();
        } catch (IOException closeException) { }
        conn.disconnect();

        // This point is reached for any HTTP status that gave a readable stream, error statuses
        // included, so the listener has to check the code.
        final String responseBody = response.toString();
        final ResponseListener responseListener = (ResponseListener) request.getListener();
        // Taken now, since a later request on this client overwrites the shared fields before
        // the posted callback runs.
        final int responseCode = errorCode;
        final String responseMessage = errorMessage;

        if (responseListener != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              responseListener.onResponseBody(responseCode, responseMessage, responseBody, request.getUserData());
            }
          });
        }

      }
    });
    workerThread.start();
  }


  /**
   * Sends a POST whose params become the form-encoded body; the worker thread runs the same steps
   * as get, and writeBody is reached because the method is POST.
   */
  public final void post(final String url, final ArrayList headers,
                          final ArrayList params, final Object userData,
                          final ResponseListener listener) {
    final HttpRequest request = new HttpRequest();

    request.setUrl(url);
    request.setMethod("POST");
    request.setHeaders(headers);
    request.setListener(listener);
    request.setUserData(userData);
    request.reset();
    // Params may be null, in which case writeBody sends nothing and the request still goes on to
    // read the response.
    request.setParams(params);
    workerThread = new Thread(new Runnable() {
      public void run() {
        URL url = toUrl(request.getUrl());
        String method = request.getMethod();
        HttpURLConnection conn = openConnection(url, method);

        if (conn == null) {
          notifyCallback(request, errorCode, errorMessage);
          return;
        }

        ArrayList requestHeaders = request.getHeaders();

        if (requestHeaders != null) {
          Iterator iter = requestHeaders.iterator();

          while (iter.hasNext()) {
            NameValuePair nvPair = (NameValuePair) iter.next();
            String key = nvPair.getName();
            String value = nvPair.getValue();

            conn.setRequestProperty(key, value);
          }

        }

        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);

        if ((method.equalsIgnoreCase("POST")) || (method.equalsIgnoreCase("PUT"))) {
          if (writeBody(request, conn) == false) {
            conn.disconnect();
            notifyCallback(request, errorCode, errorMessage);
            return;
          }
        }

        try {
          errorCode = conn.getResponseCode();
        } catch (IOException e1) {
          e1.printStackTrace();
          if (e1.getMessage().contains("authentication challenge")) {
            errorCode = 401;
          } else {
            conn.disconnect();
            errorCode = 6300;
            errorMessage = e1.getLocalizedMessage();
            notifyCallback(request, errorCode, errorMessage);
            return;
          }
        }

        try {
          errorMessage = conn.getResponseMessage();
        } catch (IOException e1) {
          e1.printStackTrace();
          errorMessage = e1.getLocalizedMessage();
        }

        Map headerFields = conn.getHeaderFields();

        if (headerFields.containsKey("Set-Cookie")) {
          cookies = (List) headerFields.get("Set-Cookie");
        } else {
          cookies = null;
        }

        int responseCategory = errorCode / 200;
        InputStream es = null;

        try {
          if (responseCategory == 1) es = conn.getInputStream();
          else es = conn.getErrorStream();
          // An error status without a body has no error stream; it is read as an empty body.
          if (es == null) es = new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
          errorCode = 6300;
          errorMessage = e.getLocalizedMessage();
          notifyCallback(request, errorCode, errorMessage);

          conn.disconnect();
          return;
        }

        StringBuilder response = new StringBuilder();
        InputStreamReader read_reader = null;

        try {
          read_reader = new InputStreamReader(es, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(read_reader);
        String line = "";

        try {
          while ((line = reader.readLine()) != null) {
            response.append(line);
          }
        } catch (IOException e) {
          try {
            reader.close();
            read_reader.close();
            conn.disconnect();
          } catch (IOException closeException) { }

          errorCode = 6300;
          errorMessage = e.getLocalizedMessage();
          notifyCallback(request, errorCode, errorMessage);
          return;
        }

        try {
          reader.close();
        } catch (IOException closeException) { }
        conn.disconnect();

        final String responseBody = response.toString();
        final ResponseListener responseListener = (ResponseListener) request.getListener();
        // Taken now, since a later request on this client overwrites the shared fields before
        // the posted callback runs.
        final int responseCode = errorCode;
        final String responseMessage = errorMessage;

        if (responseListener != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              responseListener.onResponseBody(responseCode, responseMessage, responseBody, request.getUserData());
            }
          });
        }
      }
    });
    workerThread.start();
  }


  /**
   * Same steps as post(), but with the PUT method.
   */
  public final void put(final String url, final ArrayList headers,
                        final ArrayList params, final Object userData,
                        final ResponseListener listener) {
    final HttpRequest request = new HttpRequest();

    request.setUrl(url);
    request.setMethod("PUT");
    request.setHeaders(headers);
    request.setListener(listener);
    // userData is not read by this client; it is handed back unchanged to whichever listener
    // method receives the result.
    request.setUserData(userData);
    request.reset();
    request.setParams(params);
    workerThread = new Thread(new Runnable() {
      public void run() {
        URL url = toUrl(request.getUrl());
        String method = request.getMethod();
        HttpURLConnection conn = openConnection(url, method);

        if (conn == null) {
          notifyCallback(request, errorCode, errorMessage);
          return;
        }

        ArrayList requestHeaders = request.getHeaders();

        if (requestHeaders != null) {
          Iterator iter = requestHeaders.iterator();

          while (iter.hasNext()) {
            NameValuePair nvPair = (NameValuePair) iter.next();
            String key = nvPair.getName();
            String value = nvPair.getValue();

            conn.setRequestProperty(key, value);
          }

        }

        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);

        if ((method.equalsIgnoreCase("POST")) || (method.equalsIgnoreCase("PUT"))) {
          if (writeBody(request, conn) == false) {
            conn.disconnect();
            notifyCallback(request, errorCode, errorMessage);
            return;
          }
        }

        try {
          errorCode = conn.getResponseCode();
        } catch (IOException e1) {
          e1.printStackTrace();
          if (e1.getMessage().contains("authentication challenge")) {
            errorCode = 401;
          } else {
            conn.disconnect();
            errorCode = 6300;
            errorMessage = e1.getLocalizedMessage();
            notifyCallback(request, errorCode, errorMessage);
            return;
          }
        }

        try {
          errorMessage = conn.getResponseMessage();
        } catch (IOException e1) {
          e1.printStackTrace();
          errorMessage = e1.getLocalizedMessage();
        }

        Map headerFields = conn.getHeaderFields();

        if (headerFields.containsKey("Set-Cookie")) {
          cookies = (List) headerFields.get("Set-Cookie");
        } else {
          cookies = null;
        }

        int responseCategory = errorCode / 200;
        InputStream es = null;

        try {
          if (responseCategory == 1) es = conn.getInputStream();
          else es = conn.getErrorStream();
          // An error status without a body has no error stream; it is read as an empty body.
          if (es == null) es = new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
          errorCode = 6300;
          errorMessage = e.getLocalizedMessage();
          notifyCallback(request, errorCode, errorMessage);

          conn.disconnect();
          return;
        }

        StringBuilder response = new StringBuilder();
        InputStreamReader read_reader = null;

        try {
          read_reader = new InputStreamReader(es, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(read_reader);
        String line = "";

        try {
          while ((line = reader.readLine()) != null) {
            response.append(line);
          }
        } catch (IOException e) {
          try {
            reader.close();
            read_reader.close();
            conn.disconnect();
          } catch (IOException closeException) { }

          errorCode = 6300;
          errorMessage = e.getLocalizedMessage();
          notifyCallback(request, errorCode, errorMessage);
          return;
        }

        try {
          reader.close();
        } catch (IOException closeException) { }
        conn.disconnect();

        final String responseBody = response.toString();
        final ResponseListener responseListener = (ResponseListener) request.getListener();
        // Taken now, since a later request on this client overwrites the shared fields before
        // the posted callback runs.
        final int responseCode = errorCode;
        final String responseMessage = errorMessage;

        if (responseListener != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              responseListener.onResponseBody(responseCode, responseMessage, responseBody, request.getUserData());
            }
          });
        }
      }

    });
    workerThread.start();
  }

  /**
   * Both methods run on the main looper thread. onResponse receives failures up to and during the
   * body read, with a code set by this client or BaseHttpClient such as 6300; onResponseBody
   * receives the HTTP status, the status message and the whole body as text.
   */
  public static abstract interface ResponseListener {
    public abstract void onResponse(int code, String message, Object userData);

    public abstract void onResponseBody(int code, String message, String body, Object userData);
  }

  /**
   * Per-call holder for the method, URL, headers, params, listener and user data that one worker
   * thread reads; being non-static, each instance belongs to an HttpClient. Each get, post and put
   * creates a new one, so requests never share it.
   */
  public final class HttpRequest {
    private long timestamp = 0L;

    private String method = null;
    private String url = null;
    private String tag = null;
    /**
     * headers and params hold NameValuePair elements, since the header loops and writeBody cast
     * each element to that type.
     */
    private ArrayList headers = null;
    private ArrayList params = null;

    private Object listener = null;
    private Object userData = null;

    private boolean done = false;

    public HttpRequest() {
    }

    public final String getMethod() {
      return method;
    }

    public final void setListener(Object v) {
      listener = v;
    }

    public final void setMethod(String v) {
      method = v;
    }

    public final void setHeaders(ArrayList v) {
      headers = v;
    }

    public final String getUrl() {
      return url;
    }

    public final void setUserData(Object v) {
      userData = v;
    }

    public final void setUrl(String v) {
      url = v;
    }

    public final void setParams(ArrayList v) {
      params = v;
    }

    public final ArrayList getHeaders() {
      return headers;
    }

    public final ArrayList getParams() {
      return params;
    }

    public final Object getListener() {
      return listener;
    }

    public final Object getUserData() {
      return userData;
    }

    /**
     * reset clears only done; every other field keeps its value.
     */
    public final void reset() {
      done = false;
    }
  }
}
