/*
 * Serializable record of a post's id, title, link and image URI.
 */
package me.brararix.joiplayer.models

import java.io.Serializable

class Post(var id: Int, var title: String, var link: String, var imgUri: String): Serializable
