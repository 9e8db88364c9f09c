/*
 * Hosts the app's navigation and chrome: one NavController drives a NavHost over Route, with a top
 * glass bar and, on the five tab routes, a bottom capsule. The current back stack entry's route
 * decides what the top bar shows: chips or a title, and a back arrow or action icons. It also
 * picks which per-tab chip key select and onSwipeFeed update; those keys and slideDir flow into
 * the screens. All navigation runs through openRoute. The NavHost is the haze source that both
 * bars receive through glassLayer.
 */
package xyz.belrolor.app.ui

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.channels.Channel
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.PopularTag
import xyz.belrolor.app.i18n.LocalAppLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.auth.LoginScreen
import xyz.belrolor.app.ui.calendar.CalendarScreen
import xyz.belrolor.app.ui.common.BarEcho
import xyz.belrolor.app.ui.common.BarPressCapsule
import xyz.belrolor.app.ui.common.CALENDAR_TAB_ALL
import xyz.belrolor.app.ui.common.DISCOVER_TAB_EVENT
import xyz.belrolor.app.ui.common.FeedTab
import xyz.belrolor.app.ui.common.FeedTabRow
import xyz.belrolor.app.ui.common.NEWS_TAB_ALL
import xyz.belrolor.app.ui.common.calendarTabsOf
import xyz.belrolor.app.ui.common.discoverTabs
import xyz.belrolor.app.ui.common.flashCategoryOf
import xyz.belrolor.app.ui.common.flashTabs
import xyz.belrolor.app.ui.common.newsTabsOf
import xyz.belrolor.app.ui.daily.DailyListScreen
import xyz.belrolor.app.ui.daily.DailyScreen
import xyz.belrolor.app.ui.detail.DetailScreen
import xyz.belrolor.app.ui.detail.ReportScreen
import xyz.belrolor.app.ui.discover.DiscoverScreen
import xyz.belrolor.app.ui.flash.ColumnFilter
import xyz.belrolor.app.ui.flash.FlashScreen
import xyz.belrolor.app.ui.inbox.InboxHeaderSlot
import xyz.belrolor.app.ui.inbox.InboxScreen
import xyz.belrolor.app.ui.search.SearchPlate
import xyz.belrolor.app.ui.series.SeriesScreen
import xyz.belrolor.app.ui.settings.SettingsScreen
import xyz.belrolor.app.ui.settings.SettingsSection
import xyz.belrolor.app.ui.settings.settingsCopy
import xyz.belrolor.app.ui.share.PosterScreen
import xyz.belrolor.app.ui.tag.TagScreen
import xyz.belrolor.app.ui.theme.BarBlurRadius
import xyz.belrolor.app.ui.theme.BarCapsuleHeight
import xyz.belrolor.app.ui.theme.BarIconLabelGap
import xyz.belrolor.app.ui.theme.BarIconSide
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.TopBarHeight
import xyz.belrolor.app.ui.theme.barAccentInk
import xyz.belrolor.app.ui.theme.barLiquidLip
import xyz.belrolor.app.ui.theme.glassLayer
import xyz.belrolor.app.ui.theme.navBarWashBrush
import xyz.belrolor.app.ui.theme.navBarWashOpaqueBrush
import xyz.belrolor.app.ui.update.UpdateDialog

/** The five tabs of the bottom capsule bar, in order. */
private val TabRoutes = listOf(Route.FLASH, Route.NEWS, Route.DAILIES, Route.DISCOVER, Route.INBOX)

/**
 * 导航根：NavHost over [Route]，顶部玻璃栏（栏目 chips / 标题 / 搜索·日历·设置）与底部胶囊 Tab 栏。
 * 深链：[initialRoute] 叠在 [initialParent] 之上打开，其后 [incomingRoutes] 里的每条路由依次打开。
 */
@Composable
fun BelrolorRoot(
    bootstrap: Bootstrap?,
    initialRoute: String?,
    initialParent: String?,
    incomingRoutes: Channel<String>,
) {
    val nav = rememberNavController()
    val container = LocalContext.current.container()
    val lang = LocalAppLang.current
    val haze = remember { HazeState() }
    val entry by nav.currentBackStackEntryAsState()
    // Before the first entry exists the route reads as FLASH, the start destination, so the first
    // frame already shows the flash chips.
    val route = entry?.destination?.route ?: Route.FLASH
    // A non-null fallback for the search plate, settings and type labels; screens that accept null
    // still get bootstrap itself.
    val boot = bootstrap ?: Bootstrap()

    // Saveable, so an open search survives recreation; the settings section is only remembered.
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    var settingsSection by remember { mutableStateOf<SettingsSection?>(null) }
    // Null when there is no dispatcher owner, and then the top bar's back arrow does nothing.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // DetailScreen writes this state and the top bar reads it as the detail title.
    val detailBarTitle = remember { mutableStateOf("") }
    val inboxHeader = remember { InboxHeaderSlot() }

    // 各 Tab 的栏目 chips 选中项与横滑方向
    var flashKey by rememberSaveable { mutableStateOf(flashTabs(lang).first().key) }
    var newsKey by rememberSaveable { mutableStateOf(NEWS_TAB_ALL) }
    var discoverKey by rememberSaveable { mutableStateOf(DISCOVER_TAB_EVENT) }
    var calendarKey by rememberSaveable { mutableStateOf(CALENDAR_TAB_ALL) }
    var calendarTypes by remember { mutableStateOf(emptyList<String>()) }
    // Set to +1 or -1 after a swipe and to 0 after a chip tap; the screens receive it with the
    // selected key.
    var slideDir by remember { mutableIntStateOf(0) }
    // Keyed on lang, so popular topics reload on a language change. Until they arrive, the NEWS
    // chips are built from an empty list.
    val popular by produceState(emptyList<PopularTag>(), lang) {
        value = container.repository.popularTopics()
    }
    // Falls back to the raw type when the bootstrap has no matching event type; for example, "x"
    // with no match shows "x".
    val typeLabel = { type: String -> boot.eventTypes.firstOrNull { it.value == type }?.label ?: type }
    // Routes without chips get an empty list, which makes the top bar show the title instead.
    val subTabs: List<FeedTab> = when (route) {
        Route.FLASH -> flashTabs(lang)
        Route.NEWS -> newsTabsOf(popular, lang)
        Route.DISCOVER -> discoverTabs(lang)
        Route.CALENDAR -> calendarTabsOf(calendarTypes, typeLabel, lang)
        else -> emptyList()
    }
    // The else branch covers CALENDAR and every chip-less route; on the latter subTabs is empty,
    // so no chip shows this key.
    val selectedKey = when (route) {
        Route.FLASH -> flashKey
        Route.NEWS -> newsKey
        Route.DISCOVER -> discoverKey
        else -> calendarKey
    }
    // Writes the key of the current route's tab. As in selectedKey, any route other than FLASH,
    // NEWS or DISCOVER goes to calendarKey.
    val select = { key: String, dir: Int ->
        slideDir = dir
        when (route) {
            Route.FLASH -> flashKey = key
            Route.NEWS -> newsKey = key
            Route.DISCOVER -> discoverKey = key
            else -> calendarKey = key
        }
    }
    // 横滑：+1 = 后一个栏目，-1 = 前一个；到头不动。
    val onSwipeFeed = { dir: Int ->
        val next = subTabs.indexOfFirst { it.key == selectedKey } + dir
        if (next in subTabs.indices) select(subTabs[next].key, dir)
    }

    // Every screen navigates through these wrappers, so all routes go through openRoute's rules.
    val open = { r: String -> nav.openRoute(r) }
    val openDetail = { slug: String -> nav.openRoute(Route.detail(slug)) }
    val openTag = { token: String -> nav.openRoute(Route.tag(token)) }
    val openDaily = { day: String, slot: String -> nav.openRoute(Route.daily(day, slot)) }
    val openDailies = { nav.openRoute(Route.DAILIES) }

    // 离开详情页时清掉栏标题（详情页按滚动位置再写入）
    LaunchedEffect(route, block = clearDetailBarTitle(detailBarTitle))

    // 深链：冷启动的初始路由叠在其父 Tab 上，之后逐条消费热启动送来的路由。
    LaunchedEffect(Unit) {
        // initialParent is opened first so that back from the deep-linked page lands on it, and it
        // is ignored without initialRoute. The for loop then suspends on the channel for as long
        // as this composition lives, opening each route as it arrives.
        if (initialRoute != null) {
            initialParent?.let { nav.openRoute(it) }
            nav.openRoute(initialRoute)
        }
        for (r in incomingRoutes) nav.openRoute(r)
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // startDestination matches the FLASH fallback used for route above.
        NavHost(nav, startDestination = Route.FLASH, modifier = Modifier.fillMaxSize().hazeSource(haze)) {
            composable(Route.FLASH) {
                FlashScreen(
                    bootstrap, ColumnFilter.Flash, openDetail,
                    onOpenDaily = openDaily,
                    onOpenDailyList = openDailies,
                    onOpenTag = openTag,
                    category = flashCategoryOf(flashKey),
                    slideDir = slideDir,
                    onSwipeFeed = onSwipeFeed,
                )
            }
            // FLASH and NEWS share FlashScreen: FLASH maps flashKey to a category, while NEWS
            // passes newsKey straight through as the topic.
            composable(Route.NEWS) {
                FlashScreen(
                    bootstrap, ColumnFilter.News, openDetail,
                    onOpenDaily = openDaily,
                    onOpenDailyList = openDailies,
                    onOpenTag = openTag,
                    topic = newsKey,
                    slideDir = slideDir,
                    onSwipeFeed = onSwipeFeed,
                )
            }
            composable(Route.DAILIES) { DailyListScreen(onOpen = { openDaily(it.day, it.slot) }) }
            composable(Route.DISCOVER) {
                DiscoverScreen(
                    selectedTabKey = discoverKey,
                    slideDir = slideDir,
                    onSwipeFeed = onSwipeFeed,
                    onOpenEvent = { EventDetailCache.put(it); open(Route.event(it.id)) },
                )
            }
            composable(Route.INBOX) { InboxScreen(onOpen = openDetail, header = inboxHeader, onLogin = { open(Route.LOGIN) }) }
            // A missing slug argument becomes an empty string, as in the other destinations.
            composable(Route.DETAIL) { e ->
                DetailScreen(
                    slug = e.arguments?.getString("slug").orEmpty(),
                    bootstrap = bootstrap,
                    barTitle = detailBarTitle,
                    onOpen = openDetail,
                    onOpenTag = openTag,
                    onOpenRoute = open,
                )
            }
            // The token is rebuilt from the dim and key route arguments.
            composable(Route.TAG) { e ->
                TagScreen(
                    Route.tokenOf(e.arguments?.getString("dim").orEmpty(), e.arguments?.getString("key").orEmpty()),
                    bootstrap, openDetail, openTag,
                )
            }
            composable(Route.SERIES) { e -> SeriesScreen(e.arguments?.getString("slug").orEmpty(), openDetail, labelOf = typeLabel) }
            // slot has an empty default, so this route also opens without it.
            composable(
                Route.DAILY,
                arguments = listOf(navArgument("slot") { type = NavType.StringType; defaultValue = "" }),
            ) { e ->
                DailyScreen(e.arguments?.getString("day").orEmpty(), e.arguments?.getString("slot").orEmpty(), openDetail)
            }
            composable(Route.EVENT, content = BelrolorRootSingletons.eventDestination)
            // onSection stores the open section so the top bar can show its title.
            composable(Route.SETTINGS) {
                SettingsScreen(bootstrap = boot, onOpen = open, onOpenDetail = openDetail, onSection = { settingsSection = it })
            }
            composable(Route.LOGIN) { LoginScreen(onBack = { nav.popBackStack() }) }
            composable(Route.POSTER) { e -> PosterScreen(e.arguments?.getString("slug").orEmpty(), bootstrap) }
            composable(Route.REPORT) { e -> ReportScreen(e.arguments?.getString("slug").orEmpty(), onDone = { nav.popBackStack() }) }
            composable(Route.CALENDAR) {
                CalendarScreen(
                    bootstrap, openDetail,
                    type = calendarKey,
                    onTypesChanged = { calendarTypes = it },
                    slideDir = slideDir,
                    onSwipeFeed = onSwipeFeed,
                )
            }
        }

        TopBar(
            haze = haze,
            route = route,
            title = when (route) {
                // The title shows only when subTabs is empty; a detail page stays blank until
                // DetailScreen writes its title.
                Route.DETAIL -> detailBarTitle.value
                Route.DAILIES -> pick("哈希日报", "Hash Daily")
                Route.INBOX -> pick("消息中心", "Notifications")
                // Inside settings, the open section's title replaces the plain heading.
                Route.SETTINGS -> settingsSection?.let { settingsCopy(it.title, lang) } ?: pick("设置", "Settings")
                Route.CALENDAR -> pick("日历", "Calendar")
                else -> ""
            },
            subTabs = subTabs,
            selectedKey = selectedKey,
            onSelect = { key -> select(key, 0) },
            // 走系统返回：设置页的子页面先自行退回
            onBack = { back?.onBackPressed() },
            onSearch = { searchOpen = true },
            onCalendar = { open(Route.CALENDAR) },
            onSettings = { open(Route.SETTINGS) },
            inboxHeader = inboxHeader,
        )
        // The capsule shows only on the five tab routes.
        if (route in TabRoutes) {
            TabCapsule(haze, route, onTab = { nav.openRoute(it) }, modifier = Modifier.align(Alignment.BottomCenter))
        }
        // Every action closes the plate before navigating, so it is not left over the new page.
        if (searchOpen) {
            SearchPlate(
                boot,
                onDismiss = { searchOpen = false },
                onOpen = { searchOpen = false; openDetail(it) },
                onOpenTag = { searchOpen = false; openTag(it) },
            )
        }
        // Drawn last in the Box, so it sits above the bars and pages.
        UpdateDialog()
    }
}

/**
 * Tabs are opened as the graph's top level (state saved and restored); other routes stack on top,
 * so back returns to the page they came from, unless that very route is already on top.
 */
private fun NavHostController.openRoute(route: String) {
    // Tabs pop back to the start destination, saving the popped stack, and restoreState brings
    // back the target tab's saved stack; launchSingleTop avoids a second copy of a tab already on
    // top. For example, from a detail page opened on NEWS, tapping FLASH saves NEWS with its
    // detail and returns to FLASH.
    if (route in TabRoutes) {
        navigate(route) {
            popUpTo(graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    } else if (currentBackStackEntry?.openedRoute() != route) {
        navigate(route)
    }
}

/** The route this entry was opened with: its pattern filled from its arguments, an empty query dropped as Route builds it. */
private fun NavBackStackEntry.openedRoute() = destination.route
    ?.replace(Regex("\\{(\\w+)\\}")) { arguments?.getString(it.groupValues[1]).orEmpty() }
    ?.replace(Regex("\\?\\w+=$"), "")

/**
 * Renders one row: a back arrow or spacer, then chips or a title in the remaining width, then the
 * inbox action and either the three tab actions or noBarActions. onTab decides both ends of the
 * row.
 */
@Composable
private fun TopBar(
    haze: HazeState,
    route: String,
    title: String,
    subTabs: List<FeedTab>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onCalendar: () -> Unit,
    onSettings: () -> Unit,
    inboxHeader: InboxHeaderSlot,
) {
    val onTab = route in TabRoutes
    Column(
        Modifier
            .fillMaxWidth()
            .glassLayer(haze, true, navBarWashBrush(), navBarWashOpaqueBrush(), BarBlurRadius)
            .statusBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().height(TopBarHeight).padding(horizontal = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!onTab) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, pick("返回", "Back")) }
            } else {
                Spacer(Modifier.width(Spacing.sm))
            }
            // weight(1f) gives the chips or title whatever width the side controls leave.
            Box(Modifier.weight(1f)) {
                if (subTabs.isNotEmpty()) {
                    FeedTabRow(
                        tabs = subTabs,
                        selectedKey = selectedKey,
                        onSelect = onSelect,
                        labelStyle = MaterialTheme.typography.titleMedium,
                        rowHeight = TopBarHeight,
                        accent = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Shown only on INBOX while inboxHeader.visible; the same InboxHeaderSlot is handed to
            // InboxScreen.
            if (route == Route.INBOX && inboxHeader.visible) {
                TextButton(onClick = inboxHeader.onMarkAll, content = BelrolorRootSingletons.markAllReadLabel)
            }
            if (onTab) {
                IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, pick("搜索", "Search")) }
                IconButton(onClick = onCalendar) { Icon(Icons.Outlined.CalendarMonth, pick("日历", "Calendar")) }
                IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, pick("设置", "Settings")) }
            } else {
                BelrolorRootSingletons.noBarActions()
            }
        }
    }
}

/**
 * Lists the tabs in TabRoutes' order. Each item is selected when its route equals the current
 * route, and on tap it hands that route to onTab.
 */
@Composable
private fun TabCapsule(haze: HazeState, route: String, onTab: (String) -> Unit, modifier: Modifier = Modifier) {
    val tabs = listOf(
        Triple(Route.FLASH, Icons.Outlined.Bolt, pick("快讯", "Flash")),
        Triple(Route.NEWS, Icons.Outlined.Article, pick("资讯", "News")),
        Triple(Route.DAILIES, Icons.Outlined.Today, pick("日报", "Daily")),
        Triple(Route.DISCOVER, Icons.Outlined.Explore, pick("发现", "Discover")),
        Triple(Route.INBOX, Icons.Outlined.Notifications, pick("消息", "Inbox")),
    )
    // Computed once and shared by all five items.
    val accent = barAccentInk(MaterialTheme.colorScheme.primary)
    Row(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = Spacing.md, vertical = Spacing.sm)
            .fillMaxWidth()
            .height(BarCapsuleHeight)
            .clip(CircleShape)
            .glassLayer(haze, true, navBarWashBrush(), navBarWashOpaqueBrush(), BarBlurRadius)
            .barLiquidLip(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each item takes weight 1f, so the five share the width equally.
        tabs.forEach { (r, icon, label) ->
            TabItem(r == route, icon, label, accent, onClick = { onTab(r) }, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Icon and label share one tint, the accent when selected. The icon has no content description
 * since the label beside it names the tab.
 */
@Composable
private fun TabItem(
    selected: Boolean,
    icon: ImageVector,
    label: String,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BarPressCapsule(onClick = onClick, modifier = modifier, echo = BarEcho.Wide) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant
            Icon(icon, null, Modifier.size(BarIconSide), tint = tint)
            Spacer(Modifier.height(BarIconLabelGap))
            Text(label, style = MaterialTheme.typography.labelSmall, color = tint, maxLines = 1)
        }
    }
}
