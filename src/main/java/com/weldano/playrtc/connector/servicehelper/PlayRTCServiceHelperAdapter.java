/*
 * Sends the service's REST calls for channels, peers, channel search, stat logs and TURN
 * credentials, and turns each reply into a JSONObject for a PlayRTCServiceHelperListener. Each
 * public request method builds a URL, picks headers, packs an api name, caller data and listener
 * into a new RequestContext, and hands it to a fresh HttpClient together with the one shared
 * responseHandler. URLs are built from baseUrl, except in updateNagTurn, which uses the restUrl it
 * is given. The handler gets that RequestContext back as userData and uses its api name to choose
 * how to parse the body. Every request method returns true once get or post returns, whatever the
 * outcome.
 */
package com.weldano.playrtc.connector.servicehelper;

import android.text.TextUtils;

import com.weldano.playrtc.util.http.HttpClient;
import com.weldano.playrtc.util.http.NameValuePair;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRTCServiceHelperAdapter {
  
  
  /**
   * Constructor.
   * 
   * @param baseUrl    서버 url
   * @param projectKey 프로젝트 키
   * @param license    라이선스
   * @param referer    Referer 헤더 값 (비어 있으면 보내지 않음)
   */
  public PlayRTCServiceHelperAdapter(String baseUrl, String projectKey, String license, String referer) {
    // This is the only constructor, so the field defaults below are always replaced by these
    // arguments, null included.
    this.baseUrl = baseUrl;
    this.projectKey = projectKey;
    this.license = license;
    this.referer = referer;
  }
  
  /**
   * 모든 요청에 공통으로 사용되는 헤더
   */
  private ArrayList createHeaders() {
    
    // Headers shared by most requests: JSON content type and accept, the project key and the
    // license. Referer is added only when referer is neither null nor empty, since
    // TextUtils.isEmpty covers both. requestChannelInfo and updateNagTurn build their own lists
    // instead.
    ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
    headers.add(new NameValuePair("Content-Type", "application/json; charset=utf-8"));
    headers.add(new NameValuePair("Accept", "application/json"));
    headers.add(new NameValuePair("TDCProjectKey", projectKey));
    headers.add(new NameValuePair("TDCLicense", license));
    if( !TextUtils.isEmpty(referer) )
      headers.add(new NameValuePair("Referer", referer));
    return headers;
  }
  
  /**
   * (Ready to Call) 채널 목록을 조회한다.
   */
  public final boolean requestChannelList(PlayRTCServiceHelperListener listener) {
    HttpClient httpClient = new HttpClient();
    String url = String.format("%s/channels", baseUrl);

    ArrayList headers = createHeaders();

    RequestContext context = new RequestContext();
    context.setApiName("channelList");
    context.setUserData(null);
    context.setListener(listener);

    httpClient.get(url, headers, context, responseHandler);
    return true;
  }
  
  /**
   * 채널의 정보를 조회한다.
   * 
   * @param channelId 채널 ID
   */
 public final boolean requestChannelInfo(String channelId , PlayRTCServiceHelperListener listener) {
   HttpClient httpClient = new HttpClient();
   // channelId goes into the path as given, without encoding, so it must already be safe for a
   // URL path.
   String url = String.format("%s/channels/channel/%s", baseUrl, channelId);

   // Unlike createHeaders, this list sends the project key under TDCProjectId, adds no TDCLicense
   // or Referer, and its Accept value ends with a semicolon.
   ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
   headers.add(new NameValuePair("Content-Type", "application/json; charset=utf-8"));
   headers.add(new NameValuePair("Accept", "application/json;"));
   headers.add(new NameValuePair("TDCProjectId", projectKey));

   RequestContext context = new RequestContext();
   context.setApiName("channelInfo");
   context.setUserData(null);
   context.setListener(listener);

   httpClient.get(url, headers, context, responseHandler);
   return true;
 }
  
 /**
  * (Stats Report) stat 로그를 서버에 전송한다. 
  * 
  * @param logJson stats report 내용
  * @param userData   사용자 데이터
  */
 public final boolean sendMonitorLog(String logJson, Object userData, PlayRTCServiceHelperListener listener) {
   HttpClient httpClient = new HttpClient();
   String url = String.format("%s/stat", baseUrl);
   PlayRTCLogger.debugTo((byte) 3, "Service-Helper", "setMonitorLog [%s][%s]",url,logJson);
   ArrayList headers = createHeaders();
   ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();

   // The whole stats JSON text goes in as one pair with an empty name, and the caller's userData
   // is carried through to the listener.
   body.add(new NameValuePair("", logJson));

   RequestContext context = new RequestContext();
   context.setApiName("log");
   context.setUserData(userData);
   context.setListener(listener);

   httpClient.post(url, headers, body, context, responseHandler);
   return true;
 }
 
 /**
  * (Join) 피어의 정보를 조회한다. 
  */
 public final boolean requestPeerInfo(String channelId,String peerId, PlayRTCServiceHelperListener listener) {
   HttpClient httpClient = new HttpClient();
   // Both ids go into the path unencoded; for example, channel c1 and peer p1 give
   // {baseUrl}/channels/channel/c1/peers/peer/p1.
   String url = String.format("%s/channels/channel/%s/peers/peer/%s", baseUrl, channelId, peerId);

   ArrayList headers = createHeaders();
   
   RequestContext context = new RequestContext();
   context.setApiName("peerInfo");
   context.setUserData(null);
   context.setListener(listener);
   
   httpClient.get(url, headers, context, responseHandler);
   return true;
 }
 
 /**
  * (Join) TURN 서버 주소 및 인증 데이터를 업데이트한다. 
  */
 public final boolean updateNagTurn(String restUrl ,String apiVersion, String userName, String authToken, PlayRTCServiceHelperListener listener) {
   PlayRTCLogger.debugTo((byte) 3, "Service-Helper", "updateNagTurn userName[%s]",userName);
   HttpClient httpClient = new HttpClient();
   // apiVersion, userName and authToken are inserted as given, without URL encoding.
   String url = String.format("%s/webrtcsignaling/%s/%s/turnserver?authToken=%s", restUrl, apiVersion, userName, authToken);

   // Only these two headers are sent, so no project key, license or Referer goes with this call.
   ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
   headers.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
   headers.add(new NameValuePair("Accept", "application/json;"));
   ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
   body.add(new NameValuePair("", "{}"));

   RequestContext context = new RequestContext();
   context.setApiName("updateNagAuth");
   context.setUserData(null);
   context.setListener(listener);

   httpClient.get(url, headers, context, responseHandler);
   return true;
   
 }
 
 /**
   * (Join) 채널에 접속합니다.
   * 
   * @param channelId
   * @param joinInfo
   * @param userData
   */
 public final boolean connectChannel(String channelId, JSONObject joinInfo , Object userData, PlayRTCServiceHelperListener listener) {
   
   // A null joinInfo is sent as the empty object {} rather than failing.
   String joinInfoStr = "{}";
   if( joinInfo != null ) {
     joinInfoStr = joinInfo.toString();
   }
     
   HttpClient httpClient = new HttpClient();
   String url = String.format("%s/channels/channel/%s", baseUrl, channelId);

   ArrayList headers = createHeaders();

   RequestContext context = new RequestContext();
   ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
   body.add(new NameValuePair("", joinInfoStr));

   // The api name is kept as spelled here; responseHandler matches only channelsearch and
   // disconnectChannel, so this reply takes the plain JSON-object branch.
   context.setApiName("connectChnnel");
   context.setUserData(userData);
   context.setListener(listener);

   httpClient.post(url, headers, body, context, responseHandler);
   
   return true;
 }
 
 /**
  * (Join) 채널을 생성한다. 
  * 
  * @param joinInfo
  * @param userData
  */
 public final boolean createChannel(JSONObject joinInfo, Object userData, PlayRTCServiceHelperListener listener) {
   
   // With the same null handling as connectChannel, no join info posts {} to
   // {baseUrl}/channels/channel, with no channel id in the path.
   String joinInfoStr = "{}";
   if( joinInfo != null ) {
     joinInfoStr = joinInfo.toString();
   }
     
   HttpClient httpClient = new HttpClient();
   String url = String.format("%s/channels/channel", baseUrl);

   ArrayList headers = createHeaders();

   RequestContext context = new RequestContext();
   ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
   body.add(new NameValuePair("", joinInfoStr));

   context.setApiName("createChannel");
   context.setUserData(userData);
   context.setListener(listener);

   // Sent with post, like connectChannel and sendMonitorLog.
   httpClient.post(url, headers, body, context, responseHandler);
   
   return true;
 }
  
  /**
   * (API) 이름으로 채널을 검색한다. 
   */
  public final boolean searchChannelByName(String channelName, PlayRTCServiceHelperListener listener) {
    HttpClient httpClient = new HttpClient();
    
    // The constant is already upper case, so toUpperCase and encoding leave it as CHANNEL_NAME.
    String queryType = "CHANNEL_NAME";
    try {
      queryType = URLEncoder.encode(queryType.toUpperCase(), "utf-8");
      // The name is form-encoded for the query string, so "my room" becomes my+room and "a&b"
      // becomes a%26b, and it cannot break the f and q parameters. UTF-8 is a charset every Java
      // platform supports, so the catch is not expected to run.
      channelName = URLEncoder.encode(channelName, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    String url = String.format("%s/channels/search?f=%s&q=%s", baseUrl,queryType,channelName);

    ArrayList headers = createHeaders();
    
    RequestContext context = new RequestContext();
    context.setApiName("channelsearch");
    context.setUserData(null);
    context.setListener(listener);
    
    httpClient.get(url, headers, context, responseHandler);
    
    return true;
  }
  
  /**
   * (API) 채널 ID로 채널을 검색한다. 
   */
  public final boolean searchChannelById(String channelId, PlayRTCServiceHelperListener listener) {
    
    HttpClient httpClient = new HttpClient();
    
    // This works like searchChannelByName but sends f=CHANNEL_ID and encodes the id, whereas the
    // path-based calls put ids in raw. It shares the channelsearch api name, so its reply must
    // also be a JSON array.
    String queryType = "CHANNEL_ID";
    try {
      queryType = URLEncoder.encode(queryType.toUpperCase(), "utf-8");
      channelId = URLEncoder.encode(channelId, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    String url = String.format("%s/channels/search?f=%s&q=%s", baseUrl,queryType,channelId);
    
    ArrayList headers = createHeaders();
    
    RequestContext context = new RequestContext();
    context.setApiName("channelsearch");
    context.setUserData(null);
    context.setListener(listener);
    
    httpClient.get(url, headers, context, responseHandler);
    
    return true;
  }
  
  /**
   * (API) 채널에 등록되어 있는 피어 리스트를 가져옵니다. 
   */
  public final boolean requestPeerList(String channelId, PlayRTCServiceHelperListener listener) {
    HttpClient httpClient = new HttpClient();
    String url = String.format("%s/channels/channel/%s/peers", baseUrl, channelId);

    ArrayList headers = createHeaders();
    
    RequestContext context = new RequestContext();
    context.setApiName("peerList");
    context.setUserData(null);
    context.setListener(listener);
    
    httpClient.get(url, headers, context, responseHandler);
    return true;
  }
  
  /**
   * One handler serves every request and keeps no state of its own; each call's RequestContext
   * tells the requests apart.
   */
  private HttpClient.ResponseListener responseHandler = new HttpClient.ResponseListener() {

    /**
     * HTTP 요청에 대한 응답을 받았을 때 호출된다.
     * 
     * @param statusCode 응답 상태 코드
     * @param body 응답 데이터
     * @param userData 사용자 데이터
     */
    @Override
    public final void onResponseBody(int statusCode, String statusText, String body, Object userData) {
      
      // userData must be the RequestContext that was given to HttpClient, or this cast fails.
      RequestContext requestContext = (RequestContext) userData;

      Object customData = requestContext.getUserData();
      String apiName    = requestContext.getApiName();
      PlayRTCServiceHelperListener listener = requestContext.getListener();
      
      // Search replies are JSON arrays, so they are wrapped as {"channels": [...]} to fit the
      // listener's JSONObject parameter. A body that is not an array, such as an error object,
      // goes to onServiceHelperFail with the same status code.
      if( apiName.equals("channelsearch")) {
        try {
          JSONObject json = new JSONObject();
          JSONArray jsonArray = new JSONArray(body);
          json.put("channels", jsonArray);
          
          listener.onServiceHelperResponse(statusCode, statusText, customData, json);
        } catch (JSONException e) {
          e.printStackTrace();
          listener.onServiceHelperFail(statusCode, e.getLocalizedMessage(), customData);
        }
      }
      else {
        try {
          
          // After a successful disconnectChannel, the body is replaced by {}, so whatever came
          // back parses.
          if( statusCode == 200 && apiName.equals("disconnectChannel") ) {
            body = "{}";
          }
              
          JSONObject json = new JSONObject(body);
          
          // The status code is passed on unchecked, so a 404 with a JSON object body still arrives
          // as a response, and listeners must check statusCode themselves. The listener is called
          // here without the null check that onResponse uses.
          listener.onServiceHelperResponse(statusCode, statusText, customData, json);
        } catch (JSONException e) {
          e.printStackTrace();
          listener.onServiceHelperFail(statusCode, e.getLocalizedMessage(), customData);
        }  
      }
      
    }

    @Override
    public final void onResponse(int code, String error, Object userData) {
      // HttpClient reports failures here in place of a body. The error is logged with the api name
      // and passed on only when a listener was set.
      RequestContext requestContext = (RequestContext) userData;
      String apiName    = requestContext.getApiName();
      Object customData = requestContext.getUserData();
        
      PlayRTCServiceHelperListener listener = requestContext.getListener();
      
      PlayRTCLogger.error("Service-Helper", "onHttpRequestError [%d][%s] [%s]", code, error, apiName);
      if( listener != null ) {
        listener.onServiceHelperFail(code, error, customData);
      }
    }
  };
  
  private String     projectKey = "";
  private String     baseUrl = "https://api.service.example/v3/playrtc";
  private String     referer = "";
  private String     license = "1";
  
  /**
   * Per-request bundle that travels through HttpClient as its userData and returns to
   * responseHandler. The api name picks the parsing branch, userData goes back to the listener
   * untouched, and listener receives the result.
   */
  protected final class RequestContext {
    private String apiName = "";
    private Object userData = null;
    private PlayRTCServiceHelperListener listener = null;
    
    public final String getApiName(){
      return apiName;
    }
    
    public final void setListener(PlayRTCServiceHelperListener listener) {
      this.listener = listener;
    }
    
    public final void setUserData(Object userData) {
      this.userData = userData;
    }
    
    public final void setApiName(String apiName ) {
      this.apiName = apiName;
    }
    
    public final Object getUserData() {
      return this.userData;
    }
    
    public final PlayRTCServiceHelperListener getListener() {
      return this.listener;
    }
    
  };

}
