package com.ralnotor.troposphere.html;

/**
 * This module has no binding layouts: it maps what the app's base mapper maps.
 */
public class DataBinderMapperImpl extends com.ralnotor.troposphere.DataBinderMapperImpl {
}
