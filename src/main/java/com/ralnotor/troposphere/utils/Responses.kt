package com.ralnotor.troposphere.utils

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager

/**
 * Answers an action's listener, if there is one.
 */
fun setResponse(listener: NavigationManager.ActionRequestListener?, response: CacheResponse) {
    Utils.notifyAsyncListener(listener, response)
}
