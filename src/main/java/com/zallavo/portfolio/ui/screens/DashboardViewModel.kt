package com.zallavo.portfolio.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zallavo.portfolio.ChangeNotifier
import com.zallavo.portfolio.PortfolioWidgetProvider
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.data.repository.SyncResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shows the last synced balances at once, then syncs: on creation, whenever the account list
 * changes, and on [refresh]. Syncs run one at a time.
 */
class DashboardViewModel(
    private val portfolioRepository: PortfolioRepository,
    application: Application
) : AndroidViewModel(application) {

    private val appSettings = AppSettings(application)
    private val syncLock = Mutex()

    private val _syncResult = MutableStateFlow<SyncResult?>(null)
    val syncResult: StateFlow<SyncResult?> = _syncResult.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /** Epoch ms when the last sync finished; null before the first. */
    private val _lastSyncTime = MutableStateFlow<Long?>(null)
    val lastSyncTime: StateFlow<Long?> = _lastSyncTime.asStateFlow()

    init {
        viewModelScope.launch {
            syncLock.withLock { _syncResult.value = portfolioRepository.getLastSyncedBalances() }
            // The first list starts the first sync; each later, different set means an account came or went.
            // Accounts are compared by type and identifier, as a Supabase sync re-creates the scraped ones.
            // A Plaid account that a later list brings was just linked: that sync fetches its holdings.
            var previous: Set<Pair<String, String>>? = null
            portfolioRepository.getAllAccounts().map { list -> list.map { it.type to it.identifier }.toSet() }
                .distinctUntilChanged().collect { accounts ->
                    val linked = previous?.let { old -> accounts.any { it.first == "plaid" && it !in old } } ?: false
                    previous = accounts
                    sync(forcePlaid = linked)
                }
        }
    }

    /** The user's refresh: always includes Plaid. */
    fun refresh() {
        viewModelScope.launch { sync(forcePlaid = true) }
    }

    /** Re-reads the stored balances (e.g. after a manual balance was edited), keeping the last sync error. */
    fun reload() {
        viewModelScope.launch {
            syncLock.withLock {
                val error = _syncResult.value?.error
                _syncResult.value = portfolioRepository.getLastSyncedBalances().copy(error = error)
            }
        }
    }

    fun deleteAccount(id: Int) {
        viewModelScope.launch { portfolioRepository.deleteAccount(id) }
    }

    /**
     * Plaid is synced when forced (the user's refresh, a newly linked Plaid account) or when its last sync
     * is more than a day old.
     */
    private suspend fun sync(forcePlaid: Boolean) = syncLock.withLock {
        _isSyncing.value = true
        val syncPlaid = forcePlaid || System.currentTimeMillis() - appSettings.lastPlaidSync > DAY_MS
        try {
            val result = portfolioRepository.syncAll(syncPlaid)
            if (syncPlaid) appSettings.lastPlaidSync = System.currentTimeMillis()
            _syncResult.value = result
            _lastSyncTime.value = System.currentTimeMillis()
            ChangeNotifier.notifyIfChanged(getApplication(), appSettings, result.totalUsd)
            PortfolioWidgetProvider.refresh(getApplication())
        } finally {
            _isSyncing.value = false
        }
    }

    class Factory(
        private val portfolioRepository: PortfolioRepository,
        private val application: Application
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DashboardViewModel(portfolioRepository, application) as T
    }

    private companion object {
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
