package xyz.belrolor.app.ui.common

/**
 * Which family of real list row a skeleton card mimics while loading.
 */
enum class SkeletonRowKind {
    Flash,
    Article,
    Event,
    Financing,
    Daily,
    Calendar,
    Plain,
}
