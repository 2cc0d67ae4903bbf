/*
 * Wraps a JSON reply. When "Error" is missing or null, it reads subject, code, name and an
 * optional more-info URL. It then marks the reply verified when the decrypted "U" value equals the
 * decrypted subject. Otherwise only the error is kept. The raw object is always retained.
 */
package com.velvira.auth;

import com.velvira.SecurityUtils;

import org.json.JSONObject;

public class ApiResponse {

  private final JSONObject json;

  private String code;
  private String name;
  private String subject;
  private String error;
  private String moreInfoUrl;
  private boolean verified;

  public ApiResponse(JSONObject obj) {
    if (!obj.isNull("Error")) {
      error = obj.optString("Error");
    }
    // A present error skips every other field, leaving them null and verified false.
    if (error == null) {
      subject = obj.optString("S");
      verified = SecurityUtils.decryptToUuid(obj.optString("U")).equals(
          SecurityUtils.decryptToUuid(subject));
      code = obj.optString("C");
      name = obj.optString("N");
      if (!obj.isNull("MoreInfoUrl")) {
        moreInfoUrl = obj.optString("MoreInfoUrl");
      }
    }
    json = obj;
  }

  public String getSubject() {
    return subject;
  }

  public String getCode() {
    return code;
  }

  public String getError() {
    return error;
  }

  public JSONObject getJson() {
    return json;
  }

  public String getMoreInfoUrl() {
    return moreInfoUrl;
  }

  public String getName() {
    return name;
  }

  public boolean isVerified() {
    return verified;
  }
}
