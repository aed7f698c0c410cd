/*
 * Holds one name and value, used by HttpClient as a request header or as a form field, where an
 * empty name sends the value unencoded.
 */
package com.weldano.playrtc.util.http;

public final class NameValuePair {
  private String name = null;
  private String value = null;


  public NameValuePair() {
    name = null;
    value = null;
  }


  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }


  public final String getName() {
    return name;
  }


  public final String getValue() {
    return value;
  }
}
