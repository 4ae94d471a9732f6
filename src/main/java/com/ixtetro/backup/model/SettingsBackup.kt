/*
 * Holds a settings backup as a map from keys to SettingValue entries.
 */
package com.ixtetro.backup.model

data class SettingsBackup(
    val entries: Map<String, SettingValue> = emptyMap()
)
