/*
 * Integer ids for bindable variables; setVariable compares against them to choose which setter
 * runs.
 */
package com.ralnotor.troposphere.drugmonograph;

public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int data = 2;

  public static final int env = 3;

  public static final int handler = 4;
}
