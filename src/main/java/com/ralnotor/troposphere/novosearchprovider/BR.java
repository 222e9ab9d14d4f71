/*
 * Integer ids the bindings compare against: controller selects the bound variable, and _all marks
 * whole-field change callbacks.
 */
package com.ralnotor.troposphere.novosearchprovider;

public class BR
{
    public static final int _all = 0;
    public static final int controller = 1;
    public static final int data = 2;
    public static final int env = 3;
    public static final int handler = 4;
}
