/*
 * Lets the user pick a program with a Swing file chooser, checks that it looks runnable on the
 * current platform, and then either posts an invalid-app message or adds its absolute path to the
 * selection. The nested chooser runs on the IO dispatcher. A null result, from a cancelled dialog,
 * ends the call quietly with no message. Both the validity check and the duplicate check depend on
 * Platform. The new list goes to the listener instead of being written into selectedPaths.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.ping.SelectionListener
import llc.itdev.incy.platform.Platform

internal class AddSelectedAppCoroutine(
    private val strings: AppStrings,
    private val listener: SelectionListener,
    private val message: MutableState<String>,
    private val selectedPaths: State<List<String>>
) {

    suspend operator fun invoke() {
        val file = withContext(
            Dispatchers.IO
        ) {
            ChooseAppFileCoroutine(strings).invoke()
        } ?: return

        val path = file.absolutePath
        // On Windows only a regular file ending in .exe counts, in any letter case, so App.EXE
        // passes but a folder named x.exe fails.
        val isValid = if (Platform.isWindows()) {
            file.isFile && path.endsWith(".exe", ignoreCase = true)
        } else if (Platform.isMac()) {
            // App bundles are directories, so they pass without the executable check.
            path.endsWith(".app") || (file.isFile && file.canExecute())
        } else {
            file.isFile && file.canExecute()
        }

        if (!isValid) {
            publishDialogMessage(
                message = message,
                text = strings.invalidAppMessage()
            )
            return
        }

        // Paths compare case-insensitively on Windows.
        if (getSelectedPaths(selectedPaths).none { it.equals(path, ignoreCase = Platform.isWindows()) }) {
            // The path is appended after the existing entries, so their order is kept.
            listener.onSelectionChanged(getSelectedPaths(selectedPaths) + path)
        }
    }

    private class ChooseAppFileCoroutine(private val strings: AppStrings) {
        operator fun invoke(): File? {
            val chooser = JFileChooser()
            chooser.dialogTitle = strings.selectAppTitle()
            // Directories are allowed on Mac so that .app bundles can be picked.
            chooser.fileSelectionMode =
                if (Platform.isMac()) JFileChooser.FILES_AND_DIRECTORIES
                else JFileChooser.FILES_ONLY

            chooser.currentDirectory = when {
                Platform.isMac() -> File("/Applications")
                // Falls back to the C drive root when the ProgramFiles variable is unset.
                Platform.isWindows() -> File(System.getenv("ProgramFiles") ?: "C:\\")
                else -> File("/usr/bin")
            }

            if (Platform.isWindows()) {
                chooser.fileFilter = FileNameExtensionFilter("Programs", "exe")
            }

            // Cancel, close and error all return null, which the caller treats as doing nothing.
            return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                chooser.selectedFile
            } else {
                null
            }
        }
    }

}
