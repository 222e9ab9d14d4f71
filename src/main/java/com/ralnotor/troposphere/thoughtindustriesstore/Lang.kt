/*
 * Holds localized strings for the store, read from the config path.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {
    @ConfigString(path = "lang.error.no_valid_products")
    lateinit var noValidProducts: String
}
