/*
 * Holds the shared password PIN length, set to four.
 */
package com.sydera.kash_android.system;

public class Constants {

  public static final int PASSWORD_PIN_LENGTH = 4;
}
