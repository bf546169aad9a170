/*
 * Main screen that checks the server, loads categories, channels, favourites and watch history
 * through ApiClient, and shows them as a sidebar plus a channel list. The sidebar handler, the
 * search box and filterChannels all redraw the same channel adapter from the allChannels list that
 * loadData fills. Favourite toggles are sent to the server, and favouriteIds is changed back if
 * the call fails. Tapping a channel opens PlayerActivity. Logging out, or getting an empty channel
 * list, clears preferences and returns to LoginActivity.
 */
package com.soltabex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltabex.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var channelAdapter: ChannelAdapter
    /**
     * Last sidebar choice, kept so that clearing a search returns to that category instead of the
     * full list.
     */
    var selectedCategory: String? = null
    /**
     * Full channel list from the server and the base for every filter; it stays empty until
     * loadData finishes.
     */
    private var allChannels: List<Channel> = emptyList()
    var favouriteChannels: List<Channel> = emptyList()
    /**
     * The same set is handed to ChannelAdapter and is refilled in place (clear then add) rather
     * than replaced.
     */
    val favouriteIds: MutableSet<Int> = mutableSetOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        channelAdapter = ChannelAdapter(
            items = emptyList(),
            favouriteIds = favouriteIds,
            onSelect = { channel ->
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("url", channel.url)
                    putStringArrayListExtra("urls", ArrayList(channel.allUrls))
                    putExtra("name", channel.name)
                    // A missing logo is sent as an empty string and a missing id as -1, so the
                    // extras are always present.
                    putExtra("logo", channel.logo ?: "")
                    putExtra("channel_id", channel.channel_id ?: -1)
                }
                startActivity(intent)
            },
            onFavouriteToggle = { channel, isFav ->
                channel.channel_id?.let { cid ->
                    lifecycleScope.launch {
                        // Runs in lifecycleScope, so the request is cancelled if the activity is
                        // destroyed.
                        val success = if (isFav) ApiClient.addFavourite(cid)
                                      else ApiClient.removeFavourite(cid)
                        if (!success) {
                            // On failure the set is changed the opposite way to isFav, for example
                            // a failed add removes the id again, and then the whole list is
                            // redrawn.
                            if (isFav) favouriteIds.remove(cid) else favouriteIds.add(cid)
                            channelAdapter.notifyDataSetChanged()
                            Toast.makeText(this@MainActivity, "Could not save favourite", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        )

        binding.rvChannels.layoutManager = LinearLayoutManager(this)
        binding.rvChannels.adapter = channelAdapter

        // Only the IME search action runs a search; returning true consumes it, and any other
        // action is left to the default handling.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                true
            } else false
        }

        binding.tvClearSearch.setOnClickListener {
            binding.etSearch.text.clear()
            hideKeyboard()
            // Passing a null search re-applies the remembered category.
            filterChannels(selectedCategory, null)
        }

        binding.tvLogout.setOnClickListener {
            lifecycleScope.launch {
                ApiClient.logout()
                // Preferences are cleared only after the logout call returns, and finish() drops
                // this screen from the back stack.
                getSharedPreferences("soltabex", Context.MODE_PRIVATE).edit().clear().apply()
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }
        }

        loadData()
        checkForUpdate()
    }

    // ── Auto-update ────────────────────────────────────────────────────────────
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // No update info ends the check silently.
            val remote = ApiClient.checkUpdate() ?: return@launch
            val localVersionCode = try {
                packageManager.getPackageInfo(packageName, 0).versionCode
            } catch (e: Exception) { return@launch }

            // Only a strictly higher remote code shows the dialog, for example remote 12 against
            // local 11; equal codes show nothing.
            if (remote.version_code > localVersionCode) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Update Available")
                    .setMessage("SoltaBex v${remote.version_name} is available. You have v${packageManager.getPackageInfo(packageName, 0).versionName}.")
                    .setPositiveButton("Download") { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(remote.download_url)))
                    }
                    .setNegativeButton("Later", null)
                    .show()
            }
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
        binding.etSearch.clearFocus()
    }

    private fun doSearch() {
        val query = binding.etSearch.text.toString().trim()
        hideKeyboard()
        // An empty or all-space query acts like clearing the search.
        if (query.isEmpty()) {
            filterChannels(selectedCategory, null)
        } else {
            // A search always covers all channels, not just the selected category.
            filterChannels(null, query)
        }
    }

    fun filterChannels(category: String?, search: String?) {
        val filtered = when {
            // Matching ignores case and works on substrings, so "news" matches "World News HD".
            search != null -> allChannels.filter {
                it.name.lowercase().contains(search.lowercase())
            }
            // Favourites and Last Watched lists are set by the sidebar handler
            category == "Favourites" -> return
            category == "Last Watched" -> return
            // A category matches group_title exactly, including case.
            category != null -> allChannels.filter { it.group_title == category }
            else -> allChannels
        }
        channelAdapter.updateList(filtered)
        binding.rvChannels.scrollToPosition(0)
    }

    private fun loadData() {
        // Content stays hidden until loading succeeds, so nothing can be tapped against an empty
        // list.
        binding.progressBar.visibility = View.VISIBLE
        binding.rvCategories.visibility = View.GONE
        binding.rvChannels.visibility = View.GONE
        binding.searchBar.visibility = View.GONE
        lifecycleScope.launch {
            // If the health check fails, the spinner is hidden but the content stays hidden, and
            // there is no retry.
            if (!ApiClient.checkHealth()) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(
                    this@MainActivity,
                    "Cannot reach SoltaBex server. Check your connection.",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            val categories = ApiClient.getCategories()
            allChannels = ApiClient.getChannels()

            // An empty channel list is treated as an invalid session: the token and preferences
            // are cleared before going back to login.
            if (allChannels.isEmpty()) {
                getSharedPreferences("soltabex", Context.MODE_PRIVATE).edit().clear().apply()
                ApiClient.clearToken()
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
                return@launch
            }

            val favs = ApiClient.getFavourites()
            favouriteChannels = favs
            favouriteIds.clear()
            // Channels without a channel_id are skipped, so the count below can be lower than the
            // number of favourite entries.
            favs.mapNotNull { it.channel_id }.forEach { favouriteIds.add(it) }

            val history = ApiClient.getHistory()

            // Split categories into type-based and country-based
            val typeCategories = setOf(
                "Animation","Auto","Business","Classic","Comedy","Cooking","Culture",
                "Documentary","Education","Entertainment","Family","General","Kids",
                "Legislative","Lifestyle","Movies","Music","Nature","News","Outdoor",
                "Relax","Religious","Science","Series","Shop","Sports","Travel",
                "Weather","XXX","Uncategorized"
            )
            // A name in typeCategories counts as a type; every other name is placed under country,
            // and each group is sorted by name.
            val byType = categories.filter { it.name in typeCategories }.sortedBy { it.name }
            val byCountry = categories.filter { it.name !in typeCategories }.sortedBy { it.name }

            val items = mutableListOf<SidebarItem>()
            // Sidebar order: All, Favourites, then Last Watched if there is history, then the type
            // section and the country section.
            items.add(SidebarItem.Special("All", allChannels.size))
            items.add(SidebarItem.Special("Favourites", favouriteIds.size))
            if (history.isNotEmpty())
                items.add(SidebarItem.Special("Last Watched", history.size))
            if (byType.isNotEmpty()) {
                items.add(SidebarItem.SectionHeader("By Type", isFirst = true))
                byType.forEach { items.add(SidebarItem.Category(it.name, it.count, "By Type")) }
            }
            if (byCountry.isNotEmpty()) {
                items.add(SidebarItem.SectionHeader("By Country", isFirst = false))
                byCountry.forEach { items.add(SidebarItem.Category(it.name, it.count, "By Country")) }
            }

            // Each tap clears the search text first; the two special entries are handled here and
            // every other entry goes through filterChannels.
            val categoryAdapter = CategoryAdapter(items) { cat ->
                selectedCategory = cat
                binding.etSearch.text.clear()
                when (cat) {
                    "Favourites" -> {
                        lifecycleScope.launch {
                            // Favourites are fetched again on each tap so that toggles made since
                            // loading are shown.
                            val freshFavs = ApiClient.getFavourites()
                            favouriteChannels = freshFavs
                            favouriteIds.clear()
                            freshFavs.mapNotNull { it.channel_id }.forEach { favouriteIds.add(it) }
                            channelAdapter.updateList(favouriteChannels)
                            binding.rvChannels.scrollToPosition(0)
                        }
                    }
                    "Last Watched" -> {
                        // History is the list captured when loadData ran; it is not fetched again.
                        channelAdapter.updateList(history)
                        binding.rvChannels.scrollToPosition(0)
                    }
                    else -> filterChannels(cat, null)
                }
            }
            binding.rvCategories.layoutManager = LinearLayoutManager(this@MainActivity)
            binding.rvCategories.adapter = categoryAdapter
            // The channel list starts showing all channels, which matches the All entry.
            channelAdapter.updateList(allChannels)
            binding.progressBar.visibility = View.GONE
            binding.rvCategories.visibility = View.VISIBLE
            binding.rvChannels.visibility = View.VISIBLE
            binding.searchBar.visibility = View.VISIBLE
            // Gives the sidebar focus once it is visible.
            binding.rvCategories.requestFocus()
        }
    }
}
