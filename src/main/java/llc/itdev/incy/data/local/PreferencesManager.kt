package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each field flow collects preferencesFlow itself when collected, so several collectors mean
 * several upstream collections.
 */
class PreferencesManager(preferencesFlow: Flow<Preferences>) {

    // Snapshot of the stored settings; each flow below exposes one field of it
    data class Preferences(
        val primaryValue: String,
        val values: List<String>,
        val primaryFlag: Boolean,
        val secondaryValue: String,
        val secondaryFlag: Boolean,
        val tertiaryFlag: Boolean
    )

    /**
     * map emits on every upstream snapshot, so an unchanged value repeats whenever any other field
     * changes.
     */
    val primaryValue: Flow<String> = preferencesFlow.map { preferences ->
        preferences.primaryValue
    }

    val values: Flow<List<String>> = preferencesFlow.map { preferences ->
        preferences.values
    }

    val primaryFlag: Flow<Boolean> = preferencesFlow.map { preferences ->
        preferences.primaryFlag
    }

    val secondaryValue: Flow<String> = preferencesFlow.map { preferences ->
        preferences.secondaryValue
    }

    val secondaryFlag: Flow<Boolean> = preferencesFlow.map { preferences ->
        preferences.secondaryFlag
    }

    val tertiaryFlag: Flow<Boolean> = preferencesFlow.map { preferences ->
        preferences.tertiaryFlag
    }
}
