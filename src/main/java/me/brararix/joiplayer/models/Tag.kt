/*
 * Serializable pair of a nullable integer key and nullable string.
 */
package me.brararix.joiplayer.models

import java.io.Serializable

class Tag (var key: Int?, var string: String?): Serializable
