/*
 * Singleton block that dailyBlocks emits for a `---` or `***` line.
 */
package xyz.belrolor.app.ui.daily

internal object DailyDivider : DailyBlock
