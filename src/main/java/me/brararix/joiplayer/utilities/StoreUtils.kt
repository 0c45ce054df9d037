package me.brararix.joiplayer.utilities

import android.content.Context
import android.util.Log
import me.brararix.joiplayer.JoiPlayer
import me.brararix.joiplayer.models.Post
import me.brararix.joiplayer.models.Tag
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

// functions to parse json from the WP API
object StoreUtils {
    // All tags stored as tag list
    fun jsonToTagList (jsonString: String): List<Tag> {
        // Any malformed JSON or missing key makes the whole call log and return an empty list, so
        // a failure looks the same as an empty result.
        return try {
            val jArr = JSONArray(jsonString)
            val newList: MutableList<Tag> = ArrayList()
            for (index in 0 until jArr.length()) {
                val jObj: JSONObject = jArr.getJSONObject(index)
                val id: Int = jObj.getInt("id")
                val name: String = jObj.getString("name")
                newList += Tag(id, name)
            }
            newList
        } catch (e: Exception) {
            LogUtils.log("StoreUtils : ${Log.getStackTraceString(e)}", false)
            ArrayList()
        }
    }

    // All posts stored as post list
    fun jsonToPostList (jsonString: String): MutableList<Post> {
        return try {
            val jArr = JSONArray(jsonString)
            val newList: MutableList<Post> = ArrayList()
            for (index in 0 until jArr.length()) {
                val jObj: JSONObject = jArr.getJSONObject(index)
                val id: Int = jObj.getInt("id")
                // fix json encoding issues
                val title: String = normalizeString(jObj.getJSONObject("title").getString("rendered"))
                val url: String = jObj.getString("link")
                // getString throws when this key is absent, so one post without a featured image
                // empties the entire list.
                val img: String = jObj.getString ("jetpack_featured_media_url")
                newList += Post(id, title, url, img)
            }
            newList
        } catch (e: Exception) {
            LogUtils.log("StoreUtils : ${Log.getStackTraceString(e)}", false)
            ArrayList()
        }
    }

    // All posts stored as post map with int keys
    fun jsonToPostMap (jsonString: String): MutableMap<Int, Post> {
        return try {
            val jArr = JSONArray(jsonString)
            // LinkedHashMap keeps the API's order; a repeated id replaces the earlier post but
            // keeps the earlier position.
            val newMap: MutableMap<Int, Post> = LinkedHashMap()
            for (index in 0 until jArr.length()) {
                val jObj: JSONObject = jArr.getJSONObject(index)
                val id: Int = jObj.getInt("id")
                // fix json encoding issues
                val title: String = normalizeString(jObj.getJSONObject("title").getString("rendered"))
                val url: String = jObj.getString("link")
                val img: String = jObj.getString ("jetpack_featured_media_url")
                newMap[id] = Post(id, title, url, img)
            }
            newMap
        } catch (e: Exception) {
            LogUtils.log("StoreUtils : ${Log.getStackTraceString(e)}", false)
            LinkedHashMap()
        }
    }

    // Post information stored as string map with string keys
    fun jsonToInfoMap (jsonString: String): MutableMap<String, String> {
        return try {
            val newMap: MutableMap<String, String> = LinkedHashMap()
            val jObj = JSONObject(jsonString)
            val id: Int = jObj.getInt("id")
            newMap["id"] = id.toString()
            // fix json encoding issues
            val title: String = normalizeString(jObj.getJSONObject("title").getString("rendered"))
            newMap["title"] = title
            val content: String = jObj.getJSONObject("content").getString("rendered")
            val img: String = jObj.getString("jetpack_featured_media_url")
            newMap["imgUri"] = img
            val doc: Document = Jsoup.parse(content)
            // after cleaning up the clutter we will have some text from the post
            // all the random text before and after the post is marked by the following
            // lets remove them to get clean text
            val cText: String = doc.body().text().substringBefore("Join Discord Server")
                    .substringBefore("Download").substringBefore("Please check this")
            // if no download link is found these stay empty
            var link = ""
            var size = ""
            // Every anchor is checked and nothing stops the loop, so the last "Download" link in
            // the post wins.
            for (element: Element in doc.select("a")) {
                // if this <a> has "Download" in it then there should be a link and size
                if (element.text().contains("Download")) {
                    // just gather that from the <a> tag and then substring them
                    link = element.attr("href")
                    // "Download (120 MB)" gives "120 MB". Without parentheses both calls keep the
                    // full anchor text.
                    size = element.text().substringBefore(")").substringAfter("(")
                }
            }
            // fill in the map
            newMap["link"] = link
            newMap["size"] = size
            newMap["cText"] = normalizeString(cText)
            // the following are indices of each imgs
            for (element in doc.select("img").withIndex()) {
                // Keys are cImg0, cImg1, and so on, in document order. An img without src stores
                // an empty string.
                newMap["cImg" + element.index] = element.value.attr("src")
            }
            newMap
        } catch (e: Exception) {
            LogUtils.log("StoreUtils : ${Log.getStackTraceString(e)}", false)
            LinkedHashMap()
        }
    }

    // get the tags of a specific post
    fun getTags(context: Context, id: Int): List<String> {
        val tagArr: MutableList<String> = ArrayList()
        // first you have to fill a map that contains all tag-id and names to draw from
        val jsonTags = NetworkUtils.getStringFromUrl("https://store.example/wp-json/wp/v2/tags?fields=id,name&per_page=99",
                JoiPlayer.httpClient)
        // A blank tags response returns an empty list without requesting the post.
        if (jsonTags.isNotBlank()) {
            try {
                val jTagsArr = JSONArray(jsonTags)
                val tagsMap: MutableMap<Int, String> = LinkedHashMap()
                // Only tags in this single page of results can be named later; ids from other
                // pages are dropped.
                for (index in 0 until jTagsArr.length()) {
                    val jObj: JSONObject = jTagsArr.getJSONObject(index)
                    val tagId: Int = jObj.getInt("id")
                    val name: String = jObj.getString("name")
                    tagsMap[tagId] = name
                }
                // get tags of this post
                val jsonPost = NetworkUtils.getStringFromUrl("https://store.example/wp-json/wp/v2/posts/$id/?fields=tags",
                        JoiPlayer.httpClient)
                if (jsonPost.isNotBlank()) {
                    // optJSONArray gives null when "tags" is missing or not an array, which yields
                    // an empty list.
                    val jPostTags = JSONObject(jsonPost).optJSONArray("tags")
                    // fill an array list with tags of this specific post
                    val postTags: MutableList<Int> = ArrayList()
                    if (jPostTags != null) {
                        for (index in 0 until jPostTags.length()) {
                            postTags.add(jPostTags.getInt(index))
                        }
                    }
                    // convert the tag ids to tag names
                    for (tag in postTags) {
                        // Ids with no known name are skipped. Names keep the post's tag order.
                        if(tagsMap.containsKey(tag))
                            tagArr.add(tagsMap[tag]!!)
                    }
                    return tagArr
                }
            } catch (e: Exception) {
                LogUtils.log("StoreUtils : ${Log.getStackTraceString(e)}", false)
                return listOf()
            }
        }
        return listOf()
    }

    fun normalizeString (string: String): String {
        // Only these three entities are replaced, so "Tom&#8217;s &#038; Co" becomes "Tom's & Co"
        // and any other entity is kept.
        return string.replace("&#038;", "&").replace("&#8217;", "'")
                .replace("&#8211;", "-")
    }
}
