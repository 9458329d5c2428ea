/*
 * One call-history entry, mapped by Gson from snake_case keys. It holds the other party as a
 * Callable, the call direction, start time, duration, reason, success flag, tags, call id and
 * contact token. The fields are final, but the Date and the tags array are handed out directly by
 * their getters, so callers can still change them. Equality and hashing cover every field, and
 * they compare tags by content.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.Callable;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class RecentCall {
  @SerializedName("callable")
  private final Callable callable;

  @SerializedName("is_outgoing")
  private final boolean isOutgoing;

  @SerializedName("start_time")
  private final Date startTime;

  @SerializedName("duration")
  private final int duration;

  @SerializedName("reason")
  private final String reason;

  @SerializedName("is_successful")
  private final boolean isSuccessful;

  @SerializedName("tags")
  private final String[] tags;

  @SerializedName("call_id")
  private final String callId;

  @SerializedName("contact_token")
  private final String contactToken;

  public RecentCall(
      Callable callable,
      boolean isOutgoing,
      Date startTime,
      int duration,
      String reason,
      boolean isSuccessful,
      String[] tags,
      String callId,
      String contactToken) {
    this.callable = callable;
    this.isOutgoing = isOutgoing;
    this.startTime = startTime;
    this.duration = duration;
    this.reason = reason;
    this.isSuccessful = isSuccessful;
    this.tags = tags;
    this.callId = callId;
    this.contactToken = contactToken;
  }

  public Callable getCallable() {
    return callable;
  }

  public boolean isOutgoing() {
    return isOutgoing;
  }

  public Date getStartTime() {
    return startTime;
  }

  public int getDuration() {
    return duration;
  }

  public String getReason() {
    return reason;
  }

  public boolean isSuccessful() {
    return isSuccessful;
  }

  public String[] getTags() {
    return tags;
  }

  public String getCallId() {
    return callId;
  }

  public String getContactToken() {
    return contactToken;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RecentCall call = (RecentCall) o;
    // Arrays.equals compares tags element by element. Two entries with separate arrays holding the
    // same strings are therefore equal, and two null tag arrays are also equal.
    return isOutgoing == call.isOutgoing &&
        duration == call.duration &&
        isSuccessful == call.isSuccessful &&
        Objects.equals(callable, call.callable) &&
        Objects.equals(startTime, call.startTime) &&
        Objects.equals(reason, call.reason) &&
        Arrays.equals(tags, call.tags) &&
        Objects.equals(callId, call.callId) &&
        Objects.equals(contactToken, call.contactToken);
  }

  @Override
  public int hashCode() {
    // Tags are left out of Objects.hash because it would hash the array by identity. Their content
    // hash from Arrays.hashCode is folded in with the usual 31 multiplier, which keeps hashCode
    // consistent with the content-based equals.
    int result = Objects.hash(callable, isOutgoing, startTime, duration, reason, isSuccessful, callId,
        contactToken);
    result = 31 * result + Arrays.hashCode(tags);
    return result;
  }
}
