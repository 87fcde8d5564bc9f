/*
 * Fixed integer ids for the names _all, file and message.
 */
package com.alrolia;

public class BR {
  public static final int _all = 0;

  public static final int file = 1;

  public static final int message = 2;
}
