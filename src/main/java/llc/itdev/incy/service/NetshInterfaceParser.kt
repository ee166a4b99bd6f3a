package llc.itdev.incy.service

object NetshInterfaceParser {
    /**
     * The Idx of the row named name in `netsh interface ipv4 show interfaces`
     * (columns Idx, Met, MTU, State, Name; the name may hold spaces), else null.
     */
    fun parseNetshIfIndex(output: String, name: String): Int? =
        output.lineSequence()
            .map { it.trim().split(Regex("\\s+"), limit = 5) }
            .firstOrNull { it.size == 5 && it[4].equals(name, ignoreCase = true) && it[0].toIntOrNull() != null }
            ?.get(0)?.toInt()
}
