/*
 * Shows the store's posts in a paged grid, loading them from the store's REST endpoints off the
 * main flow with async/await and putting each result into a PostListAdapter. When the view is
 * created, the tag list and the first page of posts are fetched only if either cached list is
 * empty, and the adapter gets a copy of the cached posts. A search action sends one query for
 * posts carrying tags named like the input and one for posts matching the text, merges both
 * without duplicate ids, and replaces the adapter. Each page change repeats the same two queries
 * for the next page and appends the merged posts to the current adapter, so an adapter must
 * already be set.
 */
package me.brararix.joiplayer.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.metalab.asyncawait.async
import me.brararix.joiplayer.R
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.adapters.PostListAdapter
import me.brararix.joiplayer.models.Post
import me.brararix.joiplayer.models.Tag
import me.brararix.joiplayer.utilities.NetworkUtils
import me.brararix.joiplayer.utilities.ScreenUtilies
import me.brararix.joiplayer.utilities.StoreUtils
import me.brararix.joiplayer.views.GridListManager
import me.brararix.joiplayer.views.JoiDialog
import me.brararix.joiplayer.views.OnPageChangeListener
import me.brararix.joiplayer.views.PaginationRecyclerView
import java.net.URLEncoder

class CatalogFragment : Fragment() {
    lateinit var postListView: PaginationRecyclerView
    lateinit var searchInput: AppCompatEditText
    /**
     * Cached tags, kept on the fragment rather than the view, so a recreated view can skip
     * refetching; tagIdsNamed reads this list to turn search text into tag ids.
     */
    var tagList: List<Tag> = mutableListOf()
    /**
     * Cached first page of posts; together with tagList it decides whether creating the view
     * triggers network loads.
     */
    var postList: MutableList<Post> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_catalog_fragment, container, false)
        postListView = view.findViewById(R.id.postListView)
        searchInput = view.findViewById(R.id.searchInput)

        // Dialog for when an error occurred while loading the data
        val dialog = JoiDialog(activity!!).apply {
            // One dialog serves both load failures; it is only built here and shown when a
            // response comes back blank.
            icon = R.mipmap.joi_default
            message = resources.getString(R.string.data_err_store)
            positiveBtnText = resources.getString(R.string.ok)
            // The only button just closes the dialog; nothing retries the load.
            positiveBtn.setOnClickListener { dismiss() }
        }

        // Base path of the store's REST API; every request below appends an endpoint and query to
        // it.
        val url = "https://wpstore.example/wp-json/wp/v2/"

        // Load data if required
        async {
            // A refetch runs when either list is empty, and it fetches both, so tags that loaded
            // while posts failed are requested again next time.
            if (tagList.isEmpty() || postList.isEmpty()) {
                // Load tag list data
                val tagListJson = await {
                    // Get tags list
                    NetworkUtils.getStringFromUrl("${url}tags?per_page=100", (activity as MainActivity).httpClient)
                }

                // Check if data's loaded or not
                if (tagListJson.isNotBlank()) {
                    // A blank tag response stops here with the dialog, so posts are never
                    // requested without tags.
                    tagList = StoreUtils.jsonToTagList(tagListJson)
                } else {
                    // Show error dialog
                    return@async dialog.show()
                }

                // Load post list data
                val postListJson = await {
                    // Get posts list
                    NetworkUtils.getStringFromUrl("${url}posts?fields=id,title.rendered,link,jetpack_featured_media_url", (activity as MainActivity).httpClient)
                }

                // Do as in the tag list data
                if (postListJson.isNotBlank()) {
                    // Replaces the cached list outright; the adapter below receives a copy, so
                    // paging appends never reach the cache.
                    postList = StoreUtils.jsonToPostList(postListJson)
                } else {
                    // Show error dialog
                    return@async dialog.show()
                }
            }
            // Each view, also a new one of this kept fragment, pages its own copy of the first page.
            postListView.adapter = PostListAdapter(postList.toMutableList(), (activity as MainActivity).httpClient)
        }

        // List manager
        val maxColumnWidth = ScreenUtilies.dpToPx(160)
        // The column width cap is converted from 160 dp to pixels before it reaches the grid
        // manager.
        val gridListManager = GridListManager(activity!!, maxColumnWidth).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        postListView.layoutManager = gridListManager

        // Only the search action is handled; any other action returns false so the default editor
        // handling still runs.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchInput.clearFocus()
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard once the search is submitted, after the input has lost focus.
                imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
            } else {
                return@setOnEditorActionListener false
            }

            // The text is URL-encoded for the search query, while tag matching below uses the raw
            // text against tag names.
            val searchWord = URLEncoder.encode(searchInput.text.toString(), "UTF-8")
            // For example, input "Puzzle" with loaded tags "puzzle" (key 7) and "PUZZLE" (key 12)
            // gives "7,12"; no match gives an empty string.
            val tagIds = tagIdsNamed(searchInput.text.toString())

            // Posts found by tag and by search text live in their own maps, so searching never
            // changes the cached lists.
            var tagPosts = mutableMapOf<Int, Post>()
            var searchPosts = mutableMapOf<Int, Post>()

            async {
                val tagPostsJson = await {
                    // With no matching tag ids the request is skipped and an empty string stands
                    // in, so tagPosts stays empty.
                    if (tagIds.isEmpty()) "" else NetworkUtils.getStringFromUrl("${url}posts?fields=id,title.rendered,link,jetpack_featured_media_url&tags=$tagIds", (activity as MainActivity).httpClient)
                }

                val searchPostsJson = await {
                    NetworkUtils.getStringFromUrl("${url}posts?search=$searchWord&fields=id,title.rendered,link,jetpack_featured_media_url", (activity as MainActivity).httpClient)
                }

                if (searchPostsJson.isNotBlank())
                    searchPosts = StoreUtils.jsonToPostMap(searchPostsJson)

                if (tagPostsJson.isNotBlank())
                    tagPosts = StoreUtils.jsonToPostMap(tagPostsJson)

                // Check if lists are filled
                if (tagPosts.isNotEmpty() and searchPosts.isNotEmpty()) {
                    // Filter tag list (delete items that also exist in the post list)
                    searchPosts.forEach {
                        // A post found by both queries keeps only its search copy: search ids {3,
                        // 5} and tag ids {5, 8} leave tags with {8}, and the merge gives {3, 5,
                        // 8}.
                        if (it.key in tagPosts) {
                            tagPosts.remove(it.key)
                        }
                    }
                }

                // Combine lists
                searchPosts.putAll(tagPosts)

                // Generate a list
                val result = mutableListOf<Post>().also {
                    for ((_, post) in searchPosts) {
                        it.add(post)
                    }
                }

                // Results arriving after the window stops being shown are dropped instead of
                // replacing the adapter.
                if (activity!!.window.decorView.isShown) {
                    postListView.adapter = PostListAdapter(result, (activity as MainActivity).httpClient)
                }
            }

            // Returned at once, before the requests finish, to mark the search action as consumed.
            true
        }

        postListView.setOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageChange(page: Int) {
                val searchWord = URLEncoder.encode(searchInput.text.toString(), "UTF-8")
                val tagIds = tagIdsNamed(searchInput.text.toString())

                async {
                    var tagPosts = mutableMapOf<Int, Post>()
                    var searchPosts = mutableMapOf<Int, Post>()

                    // Same two queries as the search, but asking for store page page + 1; for
                    // example page 1 requests page=2.
                    val tagPostsJson = await {
                        // Get posts by tag
                        if (tagIds.isEmpty()) "" else NetworkUtils.getStringFromUrl("${url}posts?fields=id,title.rendered,link,jetpack_featured_media_url&tags=$tagIds&page=${page + 1}", (activity as MainActivity).httpClient)
                    }

                    val searchPostsJson = await {
                        // Search posts
                        NetworkUtils.getStringFromUrl("${url}posts?search=$searchWord&fields=id,title.rendered,link,jetpack_featured_media_url&page=${page + 1}", (activity as MainActivity).httpClient)
                    }

                    // Check if lists are filled
                    if (searchPostsJson.isNotBlank())
                        searchPosts = StoreUtils.jsonToPostMap(searchPostsJson)

                    if (tagPostsJson.isNotBlank())
                        tagPosts = StoreUtils.jsonToPostMap(tagPostsJson)

                    if (tagPosts.isNotEmpty() and searchPosts.isNotEmpty()) {
                        searchPosts.forEach {
                            if (it.key in tagPosts) {
                                tagPosts.remove(it.key)
                            }
                        }
                    }

                    searchPosts.putAll(tagPosts)

                    // Generate a list to load into PaginationRecyclerView's adapter

                    val result = mutableListOf<Post>().also {
                        for ((_, post) in searchPosts) {
                            it.add(post)
                        }
                    }

                    // Appends to the existing adapter rather than replacing it, which relies on
                    // the cast succeeding because an adapter was already set.
                    if (activity!!.window.decorView.isShown) {
                        (postListView.adapter as PostListAdapter).addItems(result)
                    }
                }
            }
        })

        return view
    }

    /** The store filters posts by tag id: the ids of the loaded tags named like the word, comma-separated. */
    private fun tagIdsNamed(word: String) = tagList.filter { it.string.equals(word, true) }.joinToString(",") { "${it.key}" }
}
