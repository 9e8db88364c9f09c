/*
 * Declares the two BarEcho values, Wide and Plate, with no behaviour attached.
 */
package xyz.belrolor.app.ui.common

enum class BarEcho { Wide, Plate }
