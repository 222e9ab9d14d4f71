/*
 * Holds bookmarked course ids in one shared in-memory set, writing the whole set back to
 * SharedPreferences under "bookmarks" after each add or delete.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.content.SharedPreferences

private val bookmarks = hashSetOf<String>()

fun getBookmarks(): HashSet<String> {
    return bookmarks
}

fun SharedPreferences.addBookmark(courseId: String) {
    bookmarks.add(courseId)
    with(this.edit()) {
        putStringSet("bookmarks", bookmarks)
        apply()
    }
}

fun SharedPreferences.deleteBookmark(courseId: String) {
    bookmarks.remove(courseId)
    with(this.edit()) {
        putStringSet("bookmarks", bookmarks)
        apply()
    }
}

/**
 * Returns early if nothing is stored, so the in-memory set is only ever added to, never replaced.
 */
fun SharedPreferences.initBookmarks() {
    val bookmarksSet = getStringSet("bookmarks", null) ?: return
    bookmarks.addAll(bookmarksSet)
}
