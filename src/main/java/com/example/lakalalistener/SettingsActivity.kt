/*
 * Builds a settings screen in code that edits four text values in the "listener" SharedPreferences
 * file: server address, device ID, device secret and package prefix. Each EditTextPreference saves
 * its text there when its dialog is confirmed.
 */
package com.example.lakalalistener

import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceActivity

/** 启动页：填写 LakalaNotificationService 从 SharedPreferences "listener" 读取的配置。 */
@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before the preferences are created, or they would read and write the
        // default preferences file.
        preferenceManager.sharedPreferencesName = "listener"
        val screen = preferenceManager.createPreferenceScreen(this)
        listOf(
            "server_url" to "服务器地址",
            "device_id" to "设备 ID",
            "device_secret" to "设备密钥",
            "package_prefix" to "监听包名前缀"
        ).forEach { (key, title) ->
            screen.addPreference(EditTextPreference(this).apply {
                this.key = key
                this.title = title
                // The default is used only while no package_prefix value is stored yet.
                if (key == "package_prefix") setDefaultValue("com.lakala")
            })
        }
        // The list order fixes each item's position on the screen; tests click items by that
        // index.
        preferenceScreen = screen
    }
}
