package llc.itdev.incy.platform

/** An application in the split-tunnel list; pid is -1 when it is not a running process. */
data class AppInfo(
    val pid: Int,
    val name: String,
    val executablePath: String,
)
