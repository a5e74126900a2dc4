/*
 * Wraps a host view from the base class in a Compose shell made of a Material 3 theme, a modal
 * navigation drawer and a top bar, and embeds that host below the bar through AndroidView. Each
 * presentShell call builds a new ComposeView and makes it the activity's content. The sign-in
 * state and current tab are read once per call, and that snapshot decides whether the drawer, its
 * gestures, back handling, the menu button and the initial badge appear. openMenu and closeMenu
 * reach the drawer only through lambdas that the composition stores, so they do nothing until the
 * shell has been composed. Picking a drawer entry closes the drawer, stores the label in tab and
 * calls home().
 */
package com.alrezo.erp.incharge

import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

class MainActivity : StaffActivityBase() {
    /**
     * Null until the first composition runs its SideEffect, then replaced after every
     * recomposition so it always targets the live drawer state and coroutine scope.
     */
    private var openDrawer: (() -> Unit)? = null
    private var dismissDrawer: (() -> Unit)? = null

    /**
     * Acts only when signed in and only after presentShell has composed, because openDrawer is
     * still null before that.
     */
    override fun openMenu() {
        if (auth != null) openDrawer?.invoke()
    }

    /**
     * Has no sign-in check, since closing an already closed or absent drawer has no visible
     * effect.
     */
    override fun closeMenu() { dismissDrawer?.invoke() }

    override fun presentShell(host: FrameLayout, title: String) {
        // Drops the root's first child and its inset listener, and keeps only 16dp of horizontal
        // padding, because the Compose column applies safeDrawingPadding for the system bars.
        root.removeViewAt(0)
        root.setOnApplyWindowInsetsListener(null)
        root.setPadding(dp(16), 0, dp(16), 0)

        // Copied into locals so the whole composition uses the values from this call, and so
        // currentAuth can be smart-cast to non-null inside the lambdas, which a mutable property
        // does not allow.
        val currentAuth = auth
        val currentTab = tab
        val composeRoot = ComposeView(this).apply {
            // Disposes the composition when the view leaves the window, so a shell replaced by a
            // later presentShell call releases its state.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        }

        composeRoot.setContent {
            val figmaGreen = Color(0xFF00866A)
            val figmaMint = Color(0xFFE3F4EE)
            val figmaInk = Color(0xFF00664F)
            val figmaMuted = Color(0xFF6B7F88)
            val figmaPage = Color(0xFFF4F7F9)
            // The light scheme built from this palette is also read directly, as green.primary and
            // green.background, in the drawer and the page.
            val green = lightColorScheme(
                primary = figmaGreen,
                primaryContainer = figmaMint,
                onPrimaryContainer = figmaInk,
                background = figmaPage,
                surface = Color.White,
                onSurface = Color(0xFF182F36),
            )
            MaterialTheme(colorScheme = green) {
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                val scope = rememberCoroutineScope()
                // SideEffect runs after each successful composition, which republishes the open
                // and close lambdas with the current drawerState and scope.
                SideEffect {
                    openDrawer = { scope.launch { drawerState.open() } }
                    dismissDrawer = { scope.launch { drawerState.close() } }
                }
                // Enabled only when signed in. Back first closes an open drawer and otherwise
                // falls through to navigateBack().
                BackHandler(enabled = currentAuth != null) {
                    if (drawerState.isOpen) scope.launch { drawerState.close() } else navigateBack()
                }
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = currentAuth != null,
                    drawerContent = {
                        if (currentAuth != null) {
                            // Caps the sheet at 320dp so it does not cover wide screens.
                            ModalDrawerSheet(Modifier.widthIn(max = 320.dp)) {
                                Column(Modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp)) {
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            "ALREZO",
                                            modifier = Modifier.weight(1f),
                                            color = green.primary,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.titleLarge,
                                        )
                                        TextButton(onClick = { scope.launch { drawerState.close() } }) { Text("Close") }
                                    }
                                    Text(
                                        "Alrezo Teacher",
                                        color = figmaMuted,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    Spacer(Modifier.height(20.dp))
                                    // Falls back to "Staff" when the sign-in data has no name key.
                                    val name = currentAuth.optString("name", "Staff")
                                    Text(name, style = MaterialTheme.typography.titleMedium)
                                    // Shows an empty line when workspace is null or has no
                                    // academic session.
                                    Text(
                                        workspace?.optString("academic_session").orEmpty(),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    HorizontalDivider(Modifier.padding(vertical = 20.dp))
                                    // Each visible label becomes one entry. Selection is judged
                                    // against the tab snapshot taken at the start of this call,
                                    // not against later writes to tab.
                                    visibleNavItems().forEach { label ->
                                        NavigationDrawerItem(
                                            label = { Text(label) },
                                            selected = currentTab == label,
                                            onClick = {
                                                scope.launch {
                                                    // close() suspends until the drawer animation
                                                    // finishes, so the tab change and home() happen only
                                                    // after the drawer is out of the way.
                                                    drawerState.close()
                                                    tab = label
                                                    home()
                                                }
                                            },
                                            icon = { StaffIcon(label, currentTab == label) },
                                            modifier = Modifier.padding(vertical = 4.dp),
                                        )
                                    }
                                }
                            }
                        }
                    },
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(green.background)
                            .safeDrawingPadding(),
                    ) {
                        // The default "Alrezo Teacher" title is replaced by the current tab name
                        // once signed in.
                        val activeTitle = if (title == "Alrezo Teacher" && currentAuth != null) currentTab else title
                        // Top bar at least 64dp tall. The menu button and the initial badge only
                        // appear when signed in.
                        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (currentAuth != null) {
                                IconButton(
                                    onClick = { scope.launch { drawerState.open() } },
                                    modifier = Modifier.semantics { contentDescription = "Open navigation menu" },
                                ) { Text("≡", style = MaterialTheme.typography.headlineMedium) }
                            }
                            Text(
                                activeTitle,
                                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                                // The badge shows the first letter of the trimmed name,
                                // uppercased. For example, " sam " becomes "S". A blank name trims
                                // to "", and ifEmpty turns it into "S".
                                if (currentAuth != null) {
                                    Surface(
                                    shape = MaterialTheme.shapes.extraLarge,
                                    color = green.primaryContainer,
                                ) {
                                    Text(
                                        text = currentAuth.optString("name", "S").trim().take(1).ifEmpty { "S" }.uppercase(),
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                        color = green.primary,
                                    )
                                }
                                }
                        }
                        // The factory returns the existing host view, so host must not have any
                        // other parent when this is composed. weight(1f) gives it all the height
                        // left under the bar.
                        AndroidView(factory = { host }, modifier = Modifier.fillMaxWidth().weight(1f))
                    }
                }
            }
        }
        // Replaces the activity content with the new shell, which detaches the previous
        // ComposeView and so disposes it.
        setContentView(composeRoot)
    }

    @Composable
    private fun StaffIcon(label: String, selected: Boolean) {
        Canvas(Modifier.size(22.dp)) {
            // A new UiIcon is built on every draw, tinted by selection state. Its bounds are set
            // to the full 22dp canvas in pixels before it is drawn onto the platform canvas.
            val icon = UiIcon(this@MainActivity, label, if (selected) 0xFF00866A.toInt() else 0xFF6B7F88.toInt())
            icon.setBounds(0, 0, size.width.toInt(), size.height.toInt())
            icon.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
