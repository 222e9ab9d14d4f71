package com.ralnotor.troposphere.tropo;

/**
 * This module has no binding layouts: it maps what the app's base mapper maps.
 */
public class DataBinderMapperImpl extends com.ralnotor.troposphere.DataBinderMapperImpl {
}
