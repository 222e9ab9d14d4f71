/*
 * Integer ids naming the bindable variables _all, controller, data, env and handler, with _all
 * fixed at 0.
 */
package com.ralnotor.troposphere.modaltropo;

public class BR
{
    public static final int _all = 0;
    public static final int controller = 1;
    public static final int data = 2;
    public static final int env = 3;
    public static final int handler = 4;
}
