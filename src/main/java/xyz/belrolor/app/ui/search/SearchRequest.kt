/*
 * Exposes the HTTP client's search as a plain suspend function value of domain, query and page.
 */
package xyz.belrolor.app.ui.search

import xyz.belrolor.app.data.FlashPage
import xyz.belrolor.app.data.BelrolorHttp

/** Function reference to [BelrolorHttp.search]. */
private class SearchRequest(private val http: BelrolorHttp) : suspend (String, String, Int) -> FlashPage {
    override suspend fun invoke(domain: String, query: String, page: Int): FlashPage =
        http.search(domain, query, page)
}
