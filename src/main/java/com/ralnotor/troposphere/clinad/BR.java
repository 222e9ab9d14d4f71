/*
 * Integer ids for binding variable names, mirrored by DataBinderMapperImpl's name table.
 */
package com.ralnotor.troposphere.clinad;

public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int data = 2;

  public static final int env = 3;

  public static final int handler = 4;
}
