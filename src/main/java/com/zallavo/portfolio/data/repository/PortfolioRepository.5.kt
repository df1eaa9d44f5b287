package com.zallavo.portfolio.data.repository

class PortfolioRepository {


    /**
     * Sync all data sources and save a snapshot.
     *
     * @param syncPlaid When false, Plaid is not synced; its last known balances are used
     *   via [getLastKnownPlaidBalances].
     *
     * Each source is independent: if Bitcoin, Supabase or Plaid fails, its last known data is used
     * so it doesn't drop to $0 in the total or the high watermark. Any failure is collected into
     * the errors, and the first one is reported in the result.
     */
    suspend fun syncAll(syncPlaid: Boolean): SyncResult {
        val allAccounts = mutableListOf<AccountWithBalance>()
        val errors = mutableListOf<String>()

        // Sync Bitcoin — on failure, fall back to last known balances so total doesn't drop to $0
        val (bitcoinUsd, bitcoinAccounts) = try {
            syncBitcoin()
        } catch (e: Exception) {
            errors.add("Bitcoin sync failed: ${e.message}")
            getLastKnownBitcoinBalances()
        }
        allAccounts.addAll(bitcoinAccounts)

        // Sync Supabase scraper — on failure, fall back to last known balances
        val (supabaseUsd, supabaseAccounts) = try {
            syncSupabase()
        } catch (e: Exception) {
            errors.add("Supabase sync failed: ${e.message}")
            getLastKnownScrapedBalances()
        }
        allAccounts.addAll(supabaseAccounts)

        // Without a Plaid sync, use the last known Plaid balances.
        val (plaidUsd, plaidAccounts) =
            if (!syncPlaid) {
                // Skipping Plaid adds no error, so success can stay true while Plaid figures are
                // stale.
                getLastKnownPlaidBalances()
            } else {
                try {
                    // The this qualifier selects the member function rather than the Boolean
                    // parameter that shares its name.
                    this.syncPlaid()
                } catch (e: Exception) {
                    errors.add("Plaid sync failed: ${e.message}")
                    getLastKnownPlaidBalances()
                }
            }
        allAccounts.addAll(plaidAccounts)

        // Load manual balances
        val (manualUsd, manualAccounts) = getManualBalances()
        // getManualBalances has no fallback, so if it throws, syncAll fails and no snapshot is
        // saved.
        allAccounts.addAll(manualAccounts)

        // Combined USD total (bitcoin + Supabase + Plaid + manual) — recorded as daily snapshot
        val totalUsd = bitcoinUsd + supabaseUsd + plaidUsd + manualUsd

        // Save daily snapshot
        saveDailySnapshot(totalUsd, bitcoinUsd, supabaseUsd + plaidUsd, manualUsd)

        // Get high watermark
        val watermark = getHighWatermark(totalUsd)

        // success is false if any source failed, even though the totals still include fallback
        // balances. Only the first error message is returned. plaidUsd here includes Supabase,
        // matching the split passed to saveDailySnapshot.
        return SyncResult(
            success = errors.isEmpty(),
            totalUsd = totalUsd,
            bitcoinUsd = bitcoinUsd,
            plaidUsd = plaidUsd + supabaseUsd,
            manualUsd = manualUsd,
            highWatermarkUsd = watermark.totalUsd,
            highWatermarkDate = watermark.date,
            accounts = allAccounts,
            error = errors.firstOrNull()
        )
    }

}
