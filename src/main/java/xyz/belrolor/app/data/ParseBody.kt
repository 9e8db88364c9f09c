package xyz.belrolor.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 用 [parse] 解析响应正文 [body]。 */
internal suspend fun <T> decodeBody(
    parse: (String) -> T,
    body: String,
): T = withContext(Dispatchers.IO) { parse(body) }
