package com.ixtetro.ui.fragment

import com.ixtetro.R
import com.ixtetro.database.AppDatabase
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.Host
import unnamed.HostsAdapter
import unnamed.HostsListBinding
import unnamed.SnackbarUtils

/**
 * Stores [draggedOrder] as the hosts' order if the stored list still is [list] (the list the drag
 * started from); otherwise tells the user the entries changed and shows the stored list again.
 */
internal suspend fun saveListOrder(list: List<Host>, draggedOrder: List<Host>, binding: HostsListBinding) {
    val database = AppDatabase.getInstance()
    val saved = database.runInTransaction(Callable { database.hostDao().saveOrder(list, draggedOrder) })
    if (!saved) {
        val stored = database.hostDao().getAll()
        withContext(Dispatchers.Main) {
            SnackbarUtils.show(binding.backdropRoot, R.string.host_entry_changed)
            (binding.recyclerView.adapter as? HostsAdapter)?.submitList(stored)
        }
    }
}
