/*
 * Installs a helper script as root and a sudoers rule on macOS through one administrator prompt,
 * so the helper can later run under sudo without a password. install does nothing when both
 * targets exist and isHelperCurrent confirms the expected version. Otherwise it stages the bundled
 * script in the cache directory, writes a bash installer beside it and runs that installer through
 * osascript with administrator privileges. Failures of the osascript step come back as a failed
 * Result.
 */
package llc.itdev.incy.service

import logging.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import llc.itdev.incy.platform.AppPaths

object MacHelperInstaller {

    fun install(): Result<Unit> {
        val helperTarget = File("/usr/local/bin/incy-helper")
        val sudoersTarget = File("/etc/sudoers.d/incy")

        // All three checks must pass. A stale version or a missing sudoers file leads to a full
        // reinstall, because the installer rewrites both targets.
        if (helperTarget.exists() && sudoersTarget.exists() && isHelperCurrent()) {
            Logger.info("MacHelper", "Helper already installed and up to date")
            return Result.success(Unit)
        }

        Logger.info("MacHelper", "Installing helper (one-time admin prompt)…")

        // The first candidate that exists and is readable wins: binDir itself first, then its
        // macos subdirectory. If neither qualifies, install fails before any prompt appears.
        val candidates = listOf(
            File(AppPaths.binDir, "incy-helper.sh"),
            File(File(AppPaths.binDir, "macos"), "incy-helper.sh"),
        )
        val sourceHelper = candidates.firstOrNull { it.exists() && it.canRead() }
            ?: return Result.failure(Exception("incy-helper.sh not found in bin/"))

        // The root-run installer copies the helper from this fixed staging path. Overwrite
        // replaces any copy left by an earlier attempt.
        val tempHelper = File(AppPaths.cacheDir, "incy-helper.sh")
        AppPaths.cacheDir.mkdirs()
        sourceHelper.copyTo(tempHelper, overwrite = true)
        // Best effort; a failure to set permissions is ignored
        runCatching { Files.setPosixFilePermissions(tempHelper.toPath(), PosixFilePermissions.fromString("rwxr-xr-x")) }

        // This becomes the user named in the sudoers line. If USER is unset, the literal name
        // admin is used.
        val user = System.getenv("USER") ?: "admin"

        val installScript = File(AppPaths.cacheDir, "install-helper.sh")
        // Because of set -e, any failing command ends the script with a nonzero exit. visudo -c
        // checks the new rule and deletes the sudoers file if the rule does not parse. The caller
        // never reads stdout, so the final OK is not inspected.
        installScript.writeText("""
            #!/bin/bash
            set -e
            mkdir -p ${File("/usr/local/bin/incy-helper").parentFile.absolutePath}
            cp '${tempHelper.absolutePath}' '/usr/local/bin/incy-helper'
            chown root:wheel '/usr/local/bin/incy-helper'
            chmod 755 '/usr/local/bin/incy-helper'
            echo '$user ALL=(root) NOPASSWD: /usr/local/bin/incy-helper *' > '/etc/sudoers.d/incy'
            chown root:wheel '/etc/sudoers.d/incy'
            chmod 440 '/etc/sudoers.d/incy'
            if ! visudo -c -f '/etc/sudoers.d/incy' >/dev/null 2>&1; then
              rm -f '/etc/sudoers.d/incy'
              echo 'ERROR: invalid sudoers entry' >&2
              exit 1
            fi
            echo OK
        """.trimIndent() + "\n")
        runCatching { Files.setPosixFilePermissions(installScript.toPath(), PosixFilePermissions.fromString("rwxr-xr-x")) }

        return try {
            // The installer path is placed inside an AppleScript string literal. osascript runs it
            // as root after the system password dialog.
            val script = "do shell script \"${installScript.absolutePath}\" with administrator privileges"

            val osaProcess = ProcessBuilder("osascript", "-e", script)
                .redirectErrorStream(false)
                .start()

            // The 120-second limit also covers the time the user spends in the password dialog.
            val finished = osaProcess.waitFor(120, TimeUnit.SECONDS)
            // stderr is read to its end only once the process has exited; after a timeout it is not read.
            val err = if (finished) osaProcess.errorStream.bufferedReader().readText() else ""

            // The temporary files are removed before the result is examined, so they are gone in
            // each of the three outcomes below.
            tempHelper.delete()
            installScript.delete()

            if (!finished) {
                osaProcess.destroyForcibly()
                Result.failure(Exception("Install timed out (120s)"))
            } else if (osaProcess.exitValue() != 0) {
                // Only the last 500 characters of stderr go into the message.
                Result.failure(Exception("Helper install failed (osascript exit ${osaProcess.exitValue()}): ${err.takeLast(500)}"))
            } else {
                Logger.info("MacHelper", "Helper installed successfully")
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs the installed helper with the argument version. It counts as current only when the exit
     * code is 0 and some output line equals incy-helper 2.1. Any exception, such as a missing
     * binary, yields false.
     */
    private fun isHelperCurrent(): Boolean = runCatching {
        val proc = ProcessBuilder("/usr/local/bin/incy-helper", "version")
            .redirectErrorStream(true)
            .start()
        val out = proc.inputStream.bufferedReader().readText().trim()
        // readText already blocks until the output stream closes, so this wait only runs after
        // that. If the process still has not exited, exitValue throws and getOrElse turns the
        // result into false.
        proc.waitFor(3, TimeUnit.SECONDS)
        proc.exitValue() == 0 && out.lines().any { it.trim() == "incy-helper 2.1" }
    }.getOrElse { false }
}
