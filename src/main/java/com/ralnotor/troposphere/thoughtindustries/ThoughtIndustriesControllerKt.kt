package com.ralnotor.troposphere.thoughtindustries

/**
 * Mime types this controller is registered for in its annotation.
 */
internal const val OVERVIEW_MIME_TYPE = "application/x-troposphere-thought-industries-overview+json"

internal const val DASHBOARD_MIME_TYPE = "application/x-troposphere-thought-industries-dashboard+json"

internal const val COURSE_MIME_TYPE = "application/x-troposphere-thought-industries-course+json"
