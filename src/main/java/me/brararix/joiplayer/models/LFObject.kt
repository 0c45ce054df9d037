/*
 * Serializable holder with nullable fields for an id, picture lists with parallel id lists, a
 * question with answers, a video and a type.
 */
package me.brararix.joiplayer.models

import java.io.Serializable

class LFObject: Serializable {
    val SCENE = 0
    val AUTO = 1
    val EXIT = 2
    val WIN = 3

    var id: Int? = null
    var pictures: List<String>? = null
    var ids: List<Int>? = null
    var aPics: List<String>? = null
    var aids: List<Int>? = null
    var bPics: List<String>? = null
    var bids: List<Int>? = null
    var question: String? = null
    var answers: List<String>? = null
    var video: String? = null
    var type: Int? = null
}
