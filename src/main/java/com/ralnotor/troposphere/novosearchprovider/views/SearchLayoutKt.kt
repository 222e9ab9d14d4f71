@file:JvmName("SearchLayoutKt")

package com.ralnotor.troposphere.novosearchprovider.views

/**
 * Milliseconds, shared by the slide-in and slide-out animations.
 */
val ANIMATION_DURATION: Long = 350
