/*
 * Describes a bank the app supports: its name, URL, page injections and the ways an account can be
 * entered (camera, manual, login). populate fills it from a JSON object, and the Parcelable
 * methods carry the same data, writing entry types as enum names and reading them back
 * case-insensitively. Unknown entry strings are logged and skipped in both paths rather than
 * failing.
 */
package com.sydera.kash_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydera.api.crashlytics.CrashlyticsWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportedBank implements Parcelable {

  public enum EntryType {
    Camera,
    Manual,
    Login,
  }

  /**
   * The JSON "supported_entry" array must hold exactly these lowercase strings, since populate
   * compares without changing case.
   */
  public static final String ENTRY_TYPE_CAMERA = "camera";
  public static final String ENTRY_TYPE_MANUAL = "manual";
  public static final String ENTRY_TYPE_LOGIN = "login";

  private String mName;
  private String mUrl;
  private ArrayList<Injection> mInjections;
  private ArrayList<EntryType> mSupportedEntries;

  /**
   * Starts with empty lists so the getters return empty lists, not null, before populate runs;
   * name and URL stay null.
   */
  public SupportedBank() {
    mInjections = new ArrayList<Injection>();
    mSupportedEntries = new ArrayList<EntryType>();
  }

  /**
   * Must read fields in the order writeToParcel writes them: name, URL, typed injection list, then
   * the entry string array.
   */
  public SupportedBank(Parcel in) {
    mName = in.readString();
    mUrl = in.readString();
    mInjections = in.createTypedArrayList(Injection.CREATOR);
    mSupportedEntries = new ArrayList<>();

    String[] entriesArray = in.createStringArray();

    for (int i = 0; i < entriesArray.length; i++) {
      // Entries are written as enum names such as "Camera", so lowercasing both sides lets
      // "camera" match too.
      String entryString = entriesArray[i].toLowerCase();

      if (entryString.equals(EntryType.Camera.toString().toLowerCase())) {
        mSupportedEntries.add(EntryType.Camera);
      } else if (entryString.equals(EntryType.Manual.toString().toLowerCase())) {
        mSupportedEntries.add(EntryType.Manual);
      } else if (entryString.equals(EntryType.Login.toString().toLowerCase())) {
        mSupportedEntries.add(EntryType.Login);
      } else {
        CrashlyticsWrapper.logException(
            "Unrecognized bank entry type: " + entryString,
            new RuntimeException("Unrecognized bank entry type")
        );
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Turns each EntryType into its constant name via toString; the Parcel constructor reverses
    // this.
    String[] entriesArray = new String[mSupportedEntries.size()];

    for (int i = 0; i < mSupportedEntries.size(); i++) {
      entriesArray[i] = mSupportedEntries.get(i).toString();
    }

    dest.writeString(mName);
    dest.writeString(mUrl);
    dest.writeTypedList(mInjections);
    dest.writeStringArray(entriesArray);
  }

  /**
   * Requires the keys name, url, supported_entry and injections; a missing key throws
   * JSONException, and since fields are assigned as they are read, name and URL may already be
   * replaced when a later key fails.
   */
  public void populate(JSONObject result) throws JSONException {
    mName = result.getString("name");
    mUrl = result.getString("url");

    JSONArray entries = result.getJSONArray("supported_entry");
    mSupportedEntries = getSupportedEntries(entries);

    JSONArray injections = result.getJSONArray("injections");
    mInjections = getInjections(injections);
  }

  public String getName() {
    return mName;
  }

  public String getUrl() {
    return mUrl;
  }

  /**
   * Returns the stored list itself, so a caller's changes alter this bank.
   */
  public List<Injection> getInjections() {
    return mInjections;
  }

  public List<EntryType> getEntryTypes() {
    return mSupportedEntries;
  }

  private ArrayList<Injection> getInjections(JSONArray injections) throws JSONException {
    ArrayList<Injection> result = new ArrayList<Injection>();

    for (int i = 0; i < injections.length(); i++) {
      JSONObject injection = injections.getJSONObject(i);

      String pattern = injection.getString("pattern");
      String javascript = injection.getString("javascript");

      Injection newInjection = new Injection(pattern, javascript);
      result.add(newInjection);
    }

    return result;
  }

  /**
   * Example: ["camera", "Login"] yields [Camera] and logs "Login", since matching here is
   * case-sensitive, unlike the Parcel path.
   */
  private ArrayList<EntryType> getSupportedEntries(JSONArray entries) throws JSONException {
    ArrayList<EntryType> result = new ArrayList<>();

    for (int i = 0; i < entries.length(); i++) {
      String entryString = entries.getString(i);

      if (entryString.equals(ENTRY_TYPE_CAMERA)) {
        result.add(EntryType.Camera);
      } else if (entryString.equals(ENTRY_TYPE_MANUAL)) {
        result.add(EntryType.Manual);
      } else if (entryString.equals(ENTRY_TYPE_LOGIN)) {
        result.add(EntryType.Login);
      } else {
        CrashlyticsWrapper.logException(
            "Unrecognized bank entry type: " + entryString,
            new RuntimeException("Unrecognized bank entry type")
        );
      }
    }

    return result;
  }

  public static final Parcelable.Creator<SupportedBank> CREATOR = new Parcelable.Creator<SupportedBank>() {
    @Override
    public SupportedBank createFromParcel(Parcel in) {
      return new SupportedBank(in);
    }

    @Override
    public SupportedBank[] newArray(int size) {
      return new SupportedBank[size];
    }
  };
}
