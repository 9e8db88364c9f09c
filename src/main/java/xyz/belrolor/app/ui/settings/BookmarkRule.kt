/*
 * Holds the bookmark screen's empty-state text, the local-only note, the button labels, the badge
 * sizes in dp and the read-mark cap. bookmarkCountText turns 3 into "收藏 3 条".
 */
package xyz.belrolor.app.ui.settings

/** 收藏页空态。 */
const val BOOKMARK_EMPTY_TITLE = "还没有收藏"
const val BOOKMARK_EMPTY_HINT = "在正文页底部的操作条点「收藏」，读到的好内容就会存到这一屏。"

const val BOOKMARK_CANCEL_DESC = "取消收藏"

/** 收藏与已读只存本地的说明。 */
const val BOOKMARK_LOCAL_ONLY_NOTE = "收藏与已读只存在这台设备上：卸载或换机不会带走，服务端也不记录你读到哪一条。"

/** 书签角标热区（dp）与图标内缩（dp）。 */
const val BOOKMARK_TOUCH_DP = 30
const val BOOKMARK_GLYPH_PAD_DP = 4

/** 正文页收藏按钮文案。 */
const val DETAIL_BOOKMARK_LABEL = "收藏"
const val DETAIL_BOOKMARKED_LABEL = "已收藏"

/** 已读记录保留条数上限。 */
const val READ_MARK_KEEP = 1000

fun bookmarkCountText(count: Int): String = "收藏 $count 条"
