package xyz.belrolor.app.ui.theme

/**
 * The compose-text font ramp, as sp values rather than TextStyles.
 *
 *   11 meta
 *   12 caption
 *   14 body
 *   16 row
 *   18 header
 *   22 display
 */
object TypeScale {
    /**
     * Plain Ints, not sp; callers convert, e.g. TypeScale.Body.sp.
     */
    const val Meta = 11
    const val Body = 14
    const val Row = 16
    const val Caption = 12
    const val Header = 18
    const val Display = 22
}
