// Stand-in for the local network's service discovery (NSD) under Robolectric, whose own NsdManager
// only records the calls. Services registered in this process are reported to every discovery of
// their type and resolve to this machine's loopback address. Named in README.
package com.lorvilix.showtrax.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.net.InetAddress

@Implements(NsdManager::class)
class RedLocal {
    companion object {
        private val anunciados = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val buscando = LinkedHashMap<NsdManager.DiscoveryListener, String>()

        @Resetter @JvmStatic fun reset() { anunciados.clear(); buscando.clear() }

        private fun tipo(t: String?) = t.orEmpty().trimEnd('.')
        private fun luego(r: () -> Unit) { Handler(Looper.getMainLooper()).post(r) }
        private fun visto(info: NsdServiceInfo) = NsdServiceInfo().apply {
            serviceName = info.serviceName; serviceType = tipo(info.serviceType) + "."
        }
    }

    @Implementation
    protected fun registerService(info: NsdServiceInfo, protocolo: Int, oye: NsdManager.RegistrationListener) {
        // Unlike Android's NsdManager, which throws IllegalArgumentException for an empty name or
        // type, a port of zero or less, or a listener already in use, this stub checks nothing,
        // and a reused listener replaces its entry.
        anunciados[oye] = info
        luego { oye.onServiceRegistered(info) }
        buscando.filterValues { it == tipo(info.serviceType) }.keys.forEach { b -> luego { b.onServiceFound(visto(info)) } }
    }

    @Implementation
    protected fun unregisterService(oye: NsdManager.RegistrationListener) {
        // An unknown listener returns silently here, while Android throws
        // IllegalArgumentException.
        val info = anunciados.remove(oye) ?: return
        luego { oye.onServiceUnregistered(info) }
        buscando.filterValues { it == tipo(info.serviceType) }.keys.forEach { b -> luego { b.onServiceLost(visto(info)) } }
    }

    @Implementation
    protected fun discoverServices(tipoServicio: String, protocolo: Int, oye: NsdManager.DiscoveryListener) {
        buscando[oye] = tipo(tipoServicio)
        luego { oye.onDiscoveryStarted(tipoServicio) }
        anunciados.values.filter { tipo(it.serviceType) == tipo(tipoServicio) }.forEach { i -> luego { oye.onServiceFound(visto(i)) } }
    }

    @Implementation
    protected fun stopServiceDiscovery(oye: NsdManager.DiscoveryListener) {
        val t = buscando.remove(oye) ?: return
        luego { oye.onDiscoveryStopped(t) }
    }

    @Implementation
    protected fun resolveService(info: NsdServiceInfo, oye: NsdManager.ResolveListener) {
        val hay = anunciados.values.firstOrNull { it.serviceName == info.serviceName }
        luego {
            if (hay == null) oye.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
            else oye.onServiceResolved(NsdServiceInfo().apply {
                serviceName = hay.serviceName; serviceType = hay.serviceType
                host = InetAddress.getLoopbackAddress(); port = hay.port
            })
        }
    }
}
