package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.lang.management.ManagementFactory
import logging.Logger

/**
 * Launch of the app at login: an XDG autostart entry on Linux, a LaunchAgent on macOS and
 * an HKCU Run value on Windows. The command is the one that started this JVM, run in the folder
 * it was started from.
 */
object AutostartManager {
    private const val TAG = "Autostart"
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val RUN_VALUE = "Incy"
    private const val LABEL = "llc.itdev.incy"

    /** Characters that force quoting of an Exec argument (desktop entry spec). */
    private const val EXEC_RESERVED = " \t\n\"'\\><~|&;$*?#()`"

    fun setEnabled(enabled: Boolean) {
        when {
            Platform.isWindows() ->
                if (enabled) {
                    Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE, windowsCommandLine())
                } else if (isEnabled()) {
                    Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
                }
            Platform.isMac() -> writeOrDelete(launchAgentFile(), enabled) { launchAgentPlist() }
            Platform.isLinux() -> writeOrDelete(desktopFile(), enabled) { desktopEntry() }
            else -> throw UnsupportedOperationException("Autostart is not supported on this OS")
        }
        Logger.info(TAG, "Autostart ${if (enabled) "enabled" else "disabled"}")
    }

    fun isEnabled(): Boolean = when {
        Platform.isWindows() ->
            Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
        Platform.isMac() -> launchAgentFile().isFile
        Platform.isLinux() -> desktopFile().isFile
        else -> false
    }

    private fun writeOrDelete(file: File, enabled: Boolean, content: () -> String) {
        if (enabled) {
            file.parentFile.mkdirs()
            file.writeText(content())
        } else if (file.exists() && !file.delete()) {
            error("Cannot delete ${file.path}")
        }
    }

    private val home: String
        get() = System.getProperty("user.home")

    /** `$XDG_CONFIG_HOME/autostart/incy.desktop`; a relative or empty XDG_CONFIG_HOME is ignored. */
    private fun desktopFile(): File {
        val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() && File(it).isAbsolute }
        return File(File(xdg ?: File(home, ".config").path, "autostart"), "incy.desktop")
    }

    private fun launchAgentFile(): File = File(home, "Library/LaunchAgents/$LABEL.plist")

    private val workDir: String
        get() = System.getProperty("user.dir")

    /**
     * Program and arguments that started this JVM. The JDK reports no arguments for a long command
     * line; they are then rebuilt from the JVM options, the class path and the main class line.
     */
    private fun launchCommand(): List<String> {
        val info = ProcessHandle.current().info()
        val command = info.command().orElseThrow { IllegalStateException("Launch command is unknown") }
        val args = info.arguments().orElse(emptyArray()).toList().ifEmpty {
            ManagementFactory.getRuntimeMXBean().inputArguments + listOf("-cp", System.getProperty("java.class.path")) +
                System.getProperty("sun.java.command").orEmpty().split(" ")
        }
        return listOf(command) + args
    }

    private fun desktopEntry(): String = """
        |[Desktop Entry]
        |Type=Application
        |Name=Incy
        |Exec=${launchCommand().joinToString(" ") { execArg(it) }}
        |Path=${workDir.replace("\\", "\\\\")}
        |Terminal=false
        |X-GNOME-Autostart-enabled=true
        |""".trimMargin()

    /** Quotes one Exec argument, then applies the general string escape of `\`. */
    private fun execArg(arg: String): String {
        val value = arg.replace("%", "%%")
        val quoted = if (value.isNotEmpty() && value.none { it in EXEC_RESERVED }) {
            value
        } else {
            "\"" + value.replace(Regex("""([\\"`$])"""), """\\$1""") + "\""
        }
        return quoted.replace("\\", "\\\\")
    }

    private fun launchAgentPlist(): String {
        val args = launchCommand().joinToString("\n") { "        <string>${xmlEscape(it)}</string>" }
        return """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            |<plist version="1.0">
            |<dict>
            |    <key>Label</key>
            |    <string>$LABEL</string>
            |    <key>ProgramArguments</key>
            |    <array>
            |$args
            |    </array>
            |    <key>WorkingDirectory</key>
            |    <string>${xmlEscape(workDir)}</string>
            |    <key>RunAtLoad</key>
            |    <true/>
            |</dict>
            |</plist>
            |""".trimMargin()
    }

    private fun xmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The Run value has no folder of its own, so cmd changes to it before the command runs. */
    private fun windowsCommandLine(): String =
        "cmd.exe /s /c \"cd /d ${windowsArg(workDir)} && ${launchCommand().joinToString(" ") { windowsArg(it) }}\""

    /** Arguments with spaces or quotes are quoted the way the Windows C runtime splits them. */
    private fun windowsArg(arg: String): String =
        if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) arg
        else "\"" + arg.replace(Regex("""(\\*)""""), """$1$1\\"""").replace(Regex("""(\\+)$"""), "$1$1") + "\""
}
