package llc.itdev.incy.ping

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import llc.itdev.incy.data.local.JsonFileStore
import llc.itdev.incy.data.local.PreferencesManager

/** Saves the apps picked to bypass the tunnel into the settings store. */
class SelectionListener(private val settings: JsonFileStore<PreferencesManager.Preferences>) {
    private val text = mutableStateOf("")

    /** Stores the selected paths, and their names as the settings' summary text. */
    fun onSelectionChanged(result: List<String>) {
        settings.update { it.copy(values = result, primaryValue = result.joinToString(", ") { path -> File(path).name }) }
    }

    companion object {
        fun getStateHolder(owner: SelectionListener): MutableState<String> = owner.text
    }
}
