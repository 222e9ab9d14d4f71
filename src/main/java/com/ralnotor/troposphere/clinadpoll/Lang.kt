/*
 * Holds the localized done label that the navbar button uses, read from configuration.
 */
package com.ralnotor.troposphere.clinadpoll

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {

    @ConfigString(path = "lang.label.done")
    lateinit var done: String
}
