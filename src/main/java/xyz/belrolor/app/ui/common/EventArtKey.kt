package xyz.belrolor.app.ui.common

/** 事件分类插画键（见 [EventArt]）。 */
enum class EventArtKey { Market, Regulation, Funding, Security, Listing, People, Default }
