/*
 * Lists the applications installed on this machine for the split-tunnel picker, each read from a
 * platform-specific source: App Paths registry keys under HKLM then HKCU on Windows, .app bundles
 * directly in /Applications on macOS, and desktop entries on Linux. installedApps picks the source
 * through Platform, turns any exception into a logged warning and an empty list, then drops
 * repeated executable paths and sorts case-insensitively by name. Nothing is cached, so every
 * access reads the system again.
 */
package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import logging.Logger

/** Applications installed on this machine, for the split-tunnel app list. */
object AppRegistry {
    private const val TAG = "AppRegistry"
    private const val APP_PATHS = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths"

    data class Entry(val name: String, val executablePath: String)

    /** Installed applications, sorted by name and distinct by path; read anew on each access. */
    val installedApps: List<Entry>
        get() {
            /**
             * An exception that escapes a platform reader empties the whole result; per-file and
             * per-key failures are caught inside the readers instead.
             */
            val found = runCatching {
                when {
                    Platform.isWindows() -> windowsApps()
                    Platform.isMac() -> macApps()
                    Platform.isLinux() -> linuxApps()
                    else -> emptyList()
                }
            }.getOrElse { e ->
                Logger.warn(TAG, "Listing installed apps failed: ${e.message}")
                emptyList()
            }
            /**
             * distinctBy keeps the first entry per path before sorting, so on Windows an HKLM
             * entry wins over an HKCU one with the same path.
             */
            return found.distinctBy { it.executablePath }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        }

    // ---------------------------------------------------------------- Linux

    /** Desktop entries; a user entry hides a system one with the same desktop file ID. */
    private fun linuxApps(): List<Entry> {
        val home = System.getProperty("user.home")
        // The user folder comes first so its desktop files claim their IDs before the system
        // folders are walked.
        val dirs = listOf(File(home, ".local/share/applications"), File("/usr/local/share/applications"), File("/usr/share/applications"))
        val seenIds = HashSet<String>()
        val result = ArrayList<Entry>()
        for (dir in dirs) {
            dir.walkTopDown().filter { it.isFile && it.name.endsWith(".desktop") }.forEach { file ->
                val id = file.relativeTo(dir).path.replace(File.separatorChar, '-')
                // The ID is marked as seen before parsing, so a hidden or unparseable user entry
                // still hides a system entry with the same ID.
                if (seenIds.add(id)) runCatching { parseDesktopFile(file) }.getOrNull()?.let(result::add)
            }
        }
        return result
    }

    private fun parseDesktopFile(file: File): Entry? {
        val keys = HashMap<String, String>()
        var inMain = false
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.startsWith("[")) {
                // Only keys inside the [Desktop Entry] group are collected; any other group header
                // switches collection off.
                inMain = line == "[Desktop Entry]"
                continue
            }
            if (!inMain || line.startsWith("#")) continue
            val eq = line.indexOf('=')
            // putIfAbsent keeps the first value of a repeated key, and localized keys such as
            // Name[de] are stored under their own names.
            if (eq > 0) keys.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim())
        }
        // A missing Type is accepted; only an explicit non-Application type rejects the file.
        if (keys["Type"]?.let { it != "Application" } == true) return null
        if (keys["NoDisplay"] == "true" || keys["Hidden"] == "true") return null
        val name = keys["Name"]?.takeIf { it.isNotBlank() } ?: return null
        val program = execProgram(keys["Exec"] ?: return null) ?: return null
        return Entry(name, resolveOnPath(program))
    }

    /** The program of an Exec value, past a leading `env VAR=value`. */
    private fun execProgram(exec: String): String? =
        exec.split(Regex("\\s+")).map { it.removeSurrounding("\"") }
            .dropWhile { it == "env" || it.endsWith("/env") || '=' in it }
            .firstOrNull { it.isNotBlank() }

    private fun resolveOnPath(program: String): String {
        // A program containing a slash is kept as given; otherwise the first executable file found
        // on PATH is used, falling back to the bare name.
        if ('/' in program) return program
        return System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .filter { it.isNotEmpty() }
            .map { File(it, program) }
            .firstOrNull { it.isFile && it.canExecute() }?.path ?: program
    }

    // ---------------------------------------------------------------- macOS

    private fun macApps(): List<Entry> =
        File("/Applications").listFiles { f -> f.isDirectory && f.name.endsWith(".app") }.orEmpty()
            .map { Entry(it.name.removeSuffix(".app"), it.absolutePath) }

    // ---------------------------------------------------------------- Windows

    /** Subkeys of App Paths (HKLM, then HKCU): name = key without .exe, path = default value. */
    private fun windowsApps(): List<Entry> =
        listOf(WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER).flatMap { root ->
            if (!Advapi32Util.registryKeyExists(root, APP_PATHS)) return@flatMap emptyList()
            Advapi32Util.registryGetKeys(root, APP_PATHS).mapNotNull { key ->
                runCatching {
                    val path = Advapi32Util.registryGetValue(root, "$APP_PATHS\\$key", null) as? String
                        ?: return@runCatching null
                    val clean = Kernel32Util.expandEnvironmentStrings(path.trim().removeSurrounding("\""))
                    // The entry name is the key without its extension, e.g. chrome.exe becomes
                    // chrome; the path has surrounding quotes removed and environment variables
                    // expanded.
                    if (clean.isBlank()) null else Entry(key.removeSuffix(".exe").removeSuffix(".EXE"), clean)
                }.getOrNull()
            }
        }
}
