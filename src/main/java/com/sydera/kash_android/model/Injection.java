/*
 * Pairs a URL pattern string with a JavaScript string and makes the pair Parcelable; the Parcel
 * constructor reads the two strings in the same order that writeToParcel writes them, pattern then
 * script.
 */
package com.sydera.kash_android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Injection implements Parcelable {

  private String mPattern;
  private String mJavascript;

  public Injection(String pattern, String javascript) {
    mPattern = pattern;
    mJavascript = javascript;
  }

  public Injection(Parcel in) {
    mPattern = in.readString();
    mJavascript = in.readString();
  }

  public String getPattern() {
    return mPattern;
  }

  public String getJavascript() {
    return mJavascript;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mPattern);
    dest.writeString(mJavascript);
  }

  /**
   * Package-private, so only this package can reach it, as SupportedBank's createTypedArrayList
   * does.
   */
  static final Parcelable.Creator<Injection> CREATOR = new Parcelable.Creator<Injection>() {
    @Override
    public Injection createFromParcel(Parcel in) {
      return new Injection(in);
    }

    @Override
    public Injection[] newArray(int size) {
      return new Injection[size];
    }
  };
}
