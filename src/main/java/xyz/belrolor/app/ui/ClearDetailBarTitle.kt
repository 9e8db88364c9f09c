package xyz.belrolor.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** 清空详情栏标题的协程体。 */
internal fun clearDetailBarTitle(detailBarTitle: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    detailBarTitle.value = ""
}
