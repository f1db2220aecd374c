/*
 * Holds a bank account's id, name, type and verification state, turning the state text given to
 * the constructor into a State value once, at construction. State pairs each constant with an int
 * code and a lowercase label; stateFromValue maps a code back, and verificationStateStringToEnum
 * maps text in any letter case.
 */
package com.sydera.kash_android.model;

public class BankAccount {

  public enum State {
    Unknown(0),
    Pending(1),
    Unverified(2),
    Verified(3);

    private final int value;

    private State(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Scans values() for a matching code; an unmatched code such as 7 yields Unknown rather than
     * an error.
     */
    public static State stateFromValue(int value) {
      State result = Unknown;

      for (State state : State.values()) {
        if (state.getValue() == value) {
          result = state;
          break;
        }
      }

      return result;
    }

    @Override
    public String toString() {
      String result = "";

      switch (value) {
        case 0:
          result = "unknown";
          break;
        case 1:
          result = "pending";
          break;
        case 2:
          result = "unverified";
          break;
        case 3:
          result = "verified";
          break;
        default:
          throw new RuntimeException("Unknown bank state");
      }

      return result;
    }
  }

  private String mId;
  private String mName;
  private String mType;
  private State mState;

  public BankAccount(String id, String name, String verificationState, String type) {
    mId = id;
    mName = name;
    mType = type;
    mState = verificationStateStringToEnum(verificationState);
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getType() {
    return mType;
  }

  public State getState() {
    return mState;
  }

  /**
   * Lowercases first, so "Verified" and "VERIFIED" both give Verified; "unknown" and any other
   * text throw, and a null argument fails on toLowerCase.
   */
  public static State verificationStateStringToEnum(String verificationState) {
    State result = null;

    String stateString = verificationState.toLowerCase();

    if (stateString.equals("unverified")) {
      result = State.Unverified;
    } else if (stateString.equals("pending")) {
      result = State.Pending;
    } else if (stateString.equals("verified")) {
      result = State.Verified;
    } else {
      throw new RuntimeException("Unrecognized verification state: " + verificationState);
    }

    return result;
  }
}
