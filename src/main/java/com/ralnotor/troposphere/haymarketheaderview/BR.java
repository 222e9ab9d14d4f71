package com.ralnotor.troposphere.haymarketheaderview;

/**
 * Binding variable ids; setVariable and onFieldChange in this module compare against them.
 */
public class BR
{
    public static final int _all = 0;
    public static final int controller = 1;
    public static final int env = 3;
}
