/*
 * An empty public class that declares no fields, methods or constructors.
 */
package com.ralnotor.troposphere.clinad;

public class DataBindingTriggerClass {
}
