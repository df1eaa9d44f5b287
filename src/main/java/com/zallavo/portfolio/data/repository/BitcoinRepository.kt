package com.zallavo.portfolio.data.repository

import com.zallavo.portfolio.data.remote.BitcoinApi
import com.zallavo.portfolio.data.remote.CoinGeckoApi

/**
 * Repository for fetching Bitcoin balance and price data.
 * 
 * Combines data from:
 * - mempool API for on-chain balance
 * - CoinGecko API for current BTC price
 */
class BitcoinRepository(
    private val bitcoinApi: BitcoinApi,
    private val coinGeckoApi: CoinGeckoApi
) {
    private var cachedBtcPrice: Double? = null
    private var priceLastFetched: Long = 0
    private val priceCacheDuration = 60_000L // 1 minute cache for price
    
    /**
     * Get current BTC price in USD
     */
    suspend fun getBtcPrice(): Double {
        val now = System.currentTimeMillis()
        
        // Return cached price if still valid
        if (cachedBtcPrice != null && now - priceLastFetched < priceCacheDuration) {
            return cachedBtcPrice!!
        }
        
        // If this throws, the old cached price and timestamp are kept and the exception reaches
        // the caller.
        val response = coinGeckoApi.getBtcPrice()
        val price = response.bitcoin.usd
        
        cachedBtcPrice = price
        // The time is read before the request, so the price expires one minute after the fetch
        // began, not after it finished.
        priceLastFetched = now
        
        return price
    }
    
    /**
     * Get balance for a Bitcoin address
     * @param address Bitcoin address
     * @return BitcoinBalance with current value in BTC and USD
     */
    suspend fun getAddressBalance(address: String): BitcoinBalance {
        val response = bitcoinApi.getAddressInfo(address)
        
        // Confirmed balance = funded - spent
        val balanceSats = response.chain_stats.funded_txo_sum - response.chain_stats.spent_txo_sum
        // Satoshis to BTC, e.g. 150,000,000 sats becomes 1.5 BTC.
        val balanceBtc = balanceSats / 100_000_000.0
        
        // Get current price
        val btcPrice = getBtcPrice()
        // USD value follows the cached price, so it can lag by up to one minute.
        val balanceUsd = balanceBtc * btcPrice
        
        return BitcoinBalance(
            address = address,
            balanceSats = balanceSats,
            balanceBtc = balanceBtc,
            balanceUsd = balanceUsd
        )
    }
}
