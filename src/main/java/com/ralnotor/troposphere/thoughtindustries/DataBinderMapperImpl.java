package com.ralnotor.troposphere.thoughtindustries;

/**
 * This module has no binding layouts: it maps what the app's base mapper maps.
 */
public class DataBinderMapperImpl extends com.ralnotor.troposphere.DataBinderMapperImpl {
}
