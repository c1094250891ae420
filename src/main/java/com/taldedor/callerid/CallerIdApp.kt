/*
 * Runs once per app process start. It loads the store, schedules the periodic heartbeat only when
 * the device is already paired, and registers a network callback that notifies the uploader
 * whenever an internet-capable network becomes available.
 */
package com.taldedor.callerid

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Caller-ID — uygulama başlangıcı. Durumu yükler, eşleşmişse kalıcı
 * periyodik heartbeat işini planlar ve ağ-geri-geldi dinleyicisini kurar.
 */
class CallerIdApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first, because eslesik is read on the next line.
        CallerIdStore.init(this)
        if (CallerIdStore.eslesik) {
            CallerIdHeartbeatJob.planla(this)
        }
        agIzle()
    }

    private fun agIzle() {
        // If the service is unavailable, no listener is registered.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Any registration failure is swallowed, so startup continues without network
        // notifications. The callback is never unregistered and lives as long as the process.
        try {
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Ağ geri geldi → yükleyiciye bildir.
                    CallerIdUploader.agGeriGeldi()
                }
            })
        } catch (_: Throwable) { /* hata yutulur */ }
    }
}
