/*
 * Defines three theme choices, each paired with its Chinese display label.
 */
package xyz.belrolor.app.settings

enum class ThemeMode(val label: String) {
    System("跟随系统"),
    Light("浅色"),
    Dark("深色"),
}
