package com.ixtetro.backup.model

/** One saved preference value, of one of the types SharedPreferences holds. */
sealed class SettingValue {
    data class BooleanValue(val value: Boolean) : SettingValue()
    data class IntValue(val value: Int) : SettingValue()
    data class LongValue(val value: Long) : SettingValue()
    data class FloatValue(val value: Float) : SettingValue()
    data class StringValue(val value: String) : SettingValue()
    data class StringSetValue(val value: Set<String>) : SettingValue()
}
