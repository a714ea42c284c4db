/*
 * Hosts the whole UI in one activity and wires its three tabs together. The activity owns a resume
 * counter as Compose state. MainScreen hands that counter to rememberBindings, so every resume
 * reloads the binding flags that the sync and settings tabs share. MainScreen also holds the sync
 * direction and the date range, so both survive switching tabs. SectionCard is the card wrapper
 * that the screens share.
 */
package com.rennenia.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.sync.SyncStateStore

/**
 * The app's start: the tabs for sync, settings and the account. resumeCount grows each time the
 * app comes back, so the binding statuses are read again after a login page.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held by the activity, not by composition. Because setContent reads intValue, every increment
     * recomposes MainScreen with the new count.
     */
    private val resumeCount = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiagnosticLogStore.log(this, "app", "main activity created")
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    MainScreen(resumeCount.intValue)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the count is already 1 on first display and
        // rises on each return from another activity.
        resumeCount.intValue++
    }
}

@Composable
private fun MainScreen(resumeCount: Int) {
    // Remembered here, above the tab content, so the chosen tab holds across recompositions. It
    // starts on Sync.
    val selectedTab = remember { mutableStateOf(AppTab.Sync) }
    val context = LocalContext.current
    // The initial direction is read once from the stored sync state.
    val direction = remember { mutableStateOf(SyncStateStore.read(context).direction) }
    // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The default range therefore runs from seven days
    // ago to today, formatted as local dates.
    val startDate = remember { mutableStateOf(dayText(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L)) }
    val endDate = remember { mutableStateOf(dayText(System.currentTimeMillis())) }
    Column(modifier = Modifier.fillMaxSize()) {
        // The ordinal can serve as the tab index because the tabs are emitted in AppTab.entries
        // order.
        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
            AppTab.entries.forEach { tab ->
                Tab(
                    selected = selectedTab.value == tab,
                    onClick = { selectedTab.value = tab },
                    text = { Text(tab.title) },
                )
            }
        }
        // Created above the tab switch, so one Bindings instance serves every tab.
        val bindings = rememberBindings(resumeCount)
        // There is one scroll state for the body, so the scroll position is shared across tabs.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            when (selectedTab.value) {
                AppTab.Sync -> SyncScreen(bindings, selectedTab, direction, startDate, endDate)
                AppTab.Settings -> SettingsScreen(bindings)
                AppTab.Account -> AccountScreen()
            }
        }
    }
}

@Composable
internal fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
    // This spacer sits outside the card, so it separates stacked sections in the parent column.
    Spacer(Modifier.height(14.dp))
}
