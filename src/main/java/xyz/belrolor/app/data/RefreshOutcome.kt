package xyz.belrolor.app.data

/** What one refresh pull returned: the count received plus the paging signal
 *  ([nextCursor]/[hasMore]). */
data class RefreshOutcome(val received: Int, val nextCursor: String, val hasMore: Boolean)
