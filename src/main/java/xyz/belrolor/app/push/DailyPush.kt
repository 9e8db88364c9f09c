package xyz.belrolor.app.push

/** 一条推送文案：日期 + 槽位 + 标题 + 正文 + 英文标题。 */
data class DailyPush(val day: String, val slot: String, val title: String, val text: String, val titleEn: String = "")
