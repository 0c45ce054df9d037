/*
 * Serializable record of a game's title, file, icon, version and type.
 */
package me.brararix.joiplayer.models

import java.io.Serializable

class Game(var title: String?, var file: String?, var icon: String?, var version: String?, var type: String?): Serializable
