/*
 * Reads an XML stream into a map of LFObject keyed by id, with one entry per img element. parseXML
 * first hardens the DocumentBuilderFactory through disableExternalEntities. It then copies each
 * element's attributes into an LFObject: id, video, type, question text and up to nine numbered
 * answer slots. Any exception outside the slot loop stops the whole parse, logs the message with
 * remote set, and returns null instead of a partial map.
 */
package me.brararix.joiplayer.utilities

import me.brararix.joiplayer.models.LFObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

object LFParser {

    fun parseXML(iS: InputStream): MutableMap<Int, LFObject>? {
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            disableExternalEntities(dbf)
            val db = dbf.newDocumentBuilder()

            val doc = db.parse(iS)
            val rawLF = doc.getElementsByTagName("img")
            val mapLF = mutableMapOf<Int, LFObject>()
            for (i in 0 until rawLF.length) {
                val node = rawLF.item(i)
                if (node.nodeType == Node.ELEMENT_NODE) {
                    val e = node as Element
                    val obj = LFObject()
                    // A missing or non-numeric id makes toInt throw, which fails the whole parse
                    // and returns null.
                    obj.id = e.getAttribute("id").toInt()
                    obj.video = e.getAttribute("video")
                    if (e.hasAttribute("type"))
                        // Only auto, texit and win are mapped; any other type value leaves
                        // obj.type untouched, while an element without the attribute becomes
                        // SCENE.
                        when (e.getAttribute("type")!!) {
                            "auto" -> obj.type = obj.AUTO
                            "texit" -> obj.type = obj.EXIT
                            "win" -> obj.type = obj.WIN
                        }
                    else
                        obj.type = obj.SCENE
                    obj.question = e.getAttribute("qtext")
                    val answers = mutableListOf<String>()
                    val pictures = mutableListOf<String>()
                    val ids = mutableListOf<Int>()
                    val aids = mutableListOf<Int>()
                    val bids = mutableListOf<Int>()
                    val aPics = mutableListOf<String>()
                    val bPics = mutableListOf<String>()
                    // Slots 1 to 9 are read in order. A missing or non-numeric id, aid or bid
                    // makes toInt throw; the empty catch then skips the rest of that slot and the
                    // loop moves to the next index.
                    for (i in 1..9) {
                        try {
                            answers.add(e.getAttribute("ctext$i"))
                            pictures.add(e.getAttribute("photo$i"))
                            ids.add(e.getAttribute("id$i").toInt())
                            aids.add(e.getAttribute("aid$i").toInt())
                            bids.add(e.getAttribute("bid$i").toInt())
                            aPics.add(e.getAttribute("aphoto$i"))
                            bPics.add(e.getAttribute("bphoto$i"))
                        } catch (e: Exception) {

                        }
                    }
                    obj.answers = answers
                    obj.pictures = pictures
                    obj.ids = ids
                    obj.aids = aids
                    obj.bids = bids
                    obj.aPics = aPics
                    obj.bPics = bPics
                    // Elements that share an id overwrite each other, so the one later in the
                    // document wins.
                    mapLF[obj.id!!] = obj
                }
            }
            LogUtils.log("LFParser : XML file is parsed.", false)
            return mapLF
        } catch (e: Exception) {
            LogUtils.log("LFParser : ${e.message}", true)
        }
        return null
    }

    /**
     * Turns off external general entities, external parameter entities and external DTD loading. A
     * parser that rejects a feature throws ParserConfigurationException, which is ignored so the
     * remaining features are still tried. This must run before newDocumentBuilder, because
     * builders take the factory's settings when they are created.
     */
    private fun disableExternalEntities(dbf: DocumentBuilderFactory) {
        listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        ).forEach { feature ->
            try {
                dbf.setFeature(feature, false)
            } catch (e: ParserConfigurationException) {
            }
        }
    }
}
