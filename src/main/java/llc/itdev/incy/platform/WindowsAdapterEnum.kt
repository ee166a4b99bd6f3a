package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.IPHlpAPI
import com.sun.jna.ptr.PointerByReference
import logging.Logger

/**
 * Network adapters of Windows, read with `GetIfTable2` from iphlpapi.dll.
 * Every call answers null when enumeration fails or off Windows.
 */
object WindowsAdapterEnum {
    private const val TAG = "AdapterEnum"
    private const val IF_OPER_STATUS_UP = 1
    private const val IF_TYPE_SOFTWARE_LOOPBACK = 24
    private const val IF_TYPE_PROP_VIRTUAL = 53
    private const val IF_TYPE_TUNNEL = 131
    private const val FLAG_HARDWARE_INTERFACE = 0x01
    private const val FLAG_FILTER_INTERFACE = 0x02

    /** An adapter; [guid] is in registry form, `{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}`. */
    data class Adapter(val ifIndex: Int, val guid: String, val name: String)

    /** One interface row, copied out of the native table. */
    private class Row(val adapter: Adapter, val type: Int, val operUp: Boolean, val flags: Int)

    internal interface NetIo : Library {
        fun GetIfTable2(table: PointerByReference): Int

        fun FreeMibTable(memory: Pointer)
    }

    private val netIo: NetIo by lazy { Native.load("iphlpapi", NetIo::class.java) }

    /** Physical adapters (hardware, not a filter, loopback or tunnel) that are up. */
    fun listPhysicalUp(): List<Adapter>? = rows()
        ?.filter { row ->
            row.operUp &&
                row.flags and FLAG_HARDWARE_INTERFACE != 0 &&
                row.flags and FLAG_FILTER_INTERFACE == 0 &&
                row.type != IF_TYPE_SOFTWARE_LOOPBACK && row.type != IF_TYPE_PROP_VIRTUAL && row.type != IF_TYPE_TUNNEL
        }
        ?.map { it.adapter }

    /** Friendly names of all adapters (filter interfaces left out). */
    fun listNames(): List<String>? = adapters()?.map { it.name }?.filter { it.isNotEmpty() }?.distinct()

    /** Interface index of the adapter with this friendly name (case-insensitive), or null. */
    fun ifIndexOf(name: String): Int? = adapters()?.firstOrNull { it.name.equals(name, ignoreCase = true) }?.ifIndex

    private fun adapters(): List<Adapter>? =
        rows()?.filter { it.flags and FLAG_FILTER_INTERFACE == 0 }?.map { it.adapter }

    private fun rows(): List<Row>? {
        if (!Platform.isWindows()) return null
        return try {
            val ref = PointerByReference()
            val rc = netIo.GetIfTable2(ref)
            if (rc != 0) {
                Logger.warn(TAG, "GetIfTable2 failed: $rc")
                return null
            }
            val table = ref.value
            try {
                // MIB_IF_TABLE2: ULONG NumEntries, then the rows aligned to 8 bytes.
                val count = table.getInt(0)
                val rowSize = IPHlpAPI.MIB_IF_ROW2().size().toLong()
                (0 until count).map { i ->
                    val row = Structure.newInstance(IPHlpAPI.MIB_IF_ROW2::class.java, table.share(8 + i * rowSize))
                    row.read()
                    Row(
                        adapter = Adapter(row.InterfaceIndex, row.InterfaceGuid.toGuidString(), Native.toString(row.Alias)),
                        type = row.Type,
                        operUp = row.OperStatus == IF_OPER_STATUS_UP,
                        flags = row.InterfaceAndOperStatusFlags.toInt() and 0xFF,
                    )
                }
            } finally {
                netIo.FreeMibTable(table)
            }
        } catch (t: Throwable) {
            Logger.warn(TAG, "Adapter enumeration failed: ${t.message}")
            null
        }
    }
}
