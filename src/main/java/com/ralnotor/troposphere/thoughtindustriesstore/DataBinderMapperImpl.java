package com.ralnotor.troposphere.thoughtindustriesstore;

/**
 * This module has no binding layouts: it maps what the app's base mapper maps.
 */
public class DataBinderMapperImpl extends com.ralnotor.troposphere.DataBinderMapperImpl {
}
