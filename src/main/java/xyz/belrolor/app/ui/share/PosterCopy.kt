/*
 * Holds the user-facing text for the share poster: the brand block, the scan prompt, the share
 * chooser title, status toasts and the photo-permission rationale, with an English counterpart
 * kept beside several Chinese strings.
 */
package xyz.belrolor.app.ui.share

// 海报画面文案

const val DETAIL_POSTER_LABEL = ""

/** 品牌块 */
const val PosterBrandName = ""

const val PosterBrandTagline = ""

const val PosterBrandTaglineEn = "Blockchain & AI news · newschain.example"

/** 扫码带行动号召 */
const val PosterDownloadCta = ""
const val PosterDownloadCtaEn = "Get the NEWSCHAIN app"
/**
 * The scan hint and its sub-line are paired, each with an English version.
 */
const val PosterScanHint = "扫码看这条原文"
const val PosterScanHintEn = "Scan for the original"
const val PosterScanSub = "附完整时间线与全部来源署名"
const val PosterScanSubEn = "Full timeline and every credit"

/** coins 行前缀 en */
const val PosterCoinsPrefixEn = "Coins: "

const val PosterChooserTitle = "分享这张海报"
/**
 * Tells the user that a web link was shared because the poster image was not drawn.
 */
const val PosterFallbackToast = "海报没画出来，这次分享的是网址"
const val PosterNoAppToast = "这台设备没有可分享到的应用"
const val PosterFailToast = "海报生成失败，请重试"
const val PosterSaveFailToast = "海报没能存进相册"
const val PosterSavedToast = "海报已存到相册"
/**
 * Explains why saving the poster needs access to the photo album.
 */
const val PosterPhotoPermission = "链闻要把海报存进你的相册。"

const val PosterPreviewShare = ""

const val PosterPreviewSave = ""

/** coins 行前缀 */
const val PosterCoinsPrefix = ""
