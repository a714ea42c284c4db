/*
 * Builds the settings tab, where each platform is bound or cleared, and the binding state the
 * other tabs read. Bindings mirrors five CredentialStore checks as Compose states.
 * rememberBindings creates it once and refreshes it whenever resumeCount changes, and each bind or
 * clear ends with a refresh. That keeps the chips and the sync tab's list of unbound platforms in
 * step with the store. Three platforms share PasswordBindingCard, whose bind callback logs in and
 * then saves. Onelap binds through a web page, and Garmin has its own card offering a password
 * form or a login activity.
 */
package com.rennenia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rennenia.data.CredentialStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.net.HttpJsonClient
import com.rennenia.platform.BlackbirdClient
import com.rennenia.platform.IgpsportClient
import com.rennenia.platform.XingzheClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Whether each platform is bound, as CredentialStore holds it.
 */
internal class Bindings(val store: CredentialStore) {
    /**
     * These start false and stay false until refresh runs.
     */
    val igpsport = mutableStateOf(false)
    val onelap = mutableStateOf(false)
    val xingzhe = mutableStateOf(false)
    val blackbird = mutableStateOf(false)
    val garmin = mutableStateOf(false)

    /**
     * Asks the store again for all five platforms on the caller's thread; nothing is cached
     * between calls.
     */
    fun refresh() {
        igpsport.value = store.hasIgpsportLogin()
        onelap.value = store.hasOnelapAuth()
        xingzhe.value = store.hasXingzheLogin()
        blackbird.value = store.hasBlackbirdLogin()
        garmin.value = store.hasGarminAuth()
    }
}

@Composable
internal fun rememberBindings(resumeCount: Int): Bindings {
    val context = LocalContext.current
    // remember keeps one Bindings for as long as the caller stays composed. The apply gives it
    // stored values for the very first frame, before LaunchedEffect runs.
    val bindings = remember { Bindings(CredentialStore(context)).apply { refresh() } }
    // Runs on first composition and again whenever resumeCount changes.
    LaunchedEffect(resumeCount) { bindings.refresh() }
    return bindings
}

@Composable
internal fun SettingsScreen(bindings: Bindings) {
    val context = LocalContext.current
    val store = bindings.store
    // The lambda calls login first and saves only if login returns without throwing, so a rejected
    // login leaves the stored credentials unchanged. Each attempt creates a new HttpJsonClient.
    PasswordBindingCard("igpsport", "iGPSport", bindings.igpsport.value, { name, password ->
        IgpsportClient(HttpJsonClient()).login(name, password)
        store.saveIgpsportLogin(name, password)
    }, store::clearIgpsportLogin, bindings::refresh)
    PasswordBindingCard("xingzhe", "行者", bindings.xingzhe.value, { name, password ->
        XingzheClient(HttpJsonClient()).login(name, password)
        store.saveXingzheLogin(name, password)
    }, store::clearXingzheLogin, bindings::refresh)
    PasswordBindingCard("blackbird", "黑鸟", bindings.blackbird.value, { name, password ->
        BlackbirdClient(HttpJsonClient()).login(name, password)
        store.saveBlackbirdLogin(name, password)
    }, store::clearBlackbirdLogin, bindings::refresh)
    SectionCard("顽鹿") {
        StatusChip(if (bindings.onelap.value) "已绑定" else "未绑定", bindings.onelap.value)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = OpenOnelapAuthAction(context)) { Text("网页登录绑定顽鹿") }
            // Refreshes right after clearing, so the chip flips without waiting for a resume.
            OutlinedButton(onClick = { store.clearOnelapAuth(); bindings.refresh() }) { Text("清除顽鹿") }
        }
    }
    GarminCard(bindings, context)
}

/**
 * A platform bound by username and password: the login is checked off the main thread, then saved.
 */
@Composable
private fun PasswordBindingCard(
    key: String,
    title: String,
    bound: Boolean,
    bind: (String, String) -> Unit,
    clear: () -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states live only while the settings tab is composed. Switching tabs drops the typed
    // credentials and the last message.
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    SectionCard(title) {
        StatusChip(if (bound) "已绑定" else "未绑定", bound)
        CredentialFields(key, name, password)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // busy goes true before the launch, which disables the button from the next frame
            // until the attempt ends.
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        // The value of the try expression becomes the message: either the success
                        // text, or the exception's message with a fallback. The name is trimmed,
                        // but the password is passed exactly as typed, matching the enable check
                        // that only requires it to be non-empty.
                        message.value = try {
                            withContext(Dispatchers.IO) { bind(name.value.trim(), password.value) }
                            DiagnosticLogStore.log(context, "settings", "bound $key")
                            "$title 已绑定"
                        } catch (e: Exception) {
                            e.message ?: "$title 登录失败"
                        }
                        // Both steps run after either outcome, so the chip reflects whatever the
                        // store holds afterwards.
                        busy.value = false
                        onChanged()
                    }
                },
                enabled = !busy.value && name.value.isNotBlank() && password.value.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.green),
            ) { Text("绑定$title") }
            // Clearing makes no network call and runs directly in the click handler.
            OutlinedButton(onClick = {
                clear()
                DiagnosticLogStore.log(context, "settings", "clear $key")
                message.value = "$title 已清除"
                onChanged()
            }) { Text("清除$title") }
        }
        if (message.value.isNotBlank()) Text(message.value, color = AppColors.muted)
    }
}

@Composable
private fun CredentialFields(
    key: String,
    name: MutableState<String>,
    password: MutableState<String>,
    onName: (String) -> Unit = { name.value = it },
    onPassword: (String) -> Unit = { password.value = it },
) {
    // Test tags are built from key, for example xingzhe_name and xingzhe_password, so each card's
    // fields can be found separately. The default change handlers write straight into the states;
    // GarminCard passes its own.
    OutlinedTextField(
        value = name.value,
        onValueChange = onName,
        modifier = Modifier.fillMaxWidth().testTag("${key}_name"),
        label = { Text("账号") },
        singleLine = true,
    )
    // The field masks its display, but the state holds the plain text.
    OutlinedTextField(
        value = password.value,
        onValueChange = onPassword,
        modifier = Modifier.fillMaxWidth().testTag("${key}_password"),
        label = { Text("密码") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    Spacer(Modifier.height(10.dp))
}

/**
 * Garmin Connect: account and password through garminLoginResult, or the web login page.
 */
@Composable
private fun GarminCard(bindings: Bindings, context: Context) {
    val scope = rememberCoroutineScope()
    val loginName = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    // editing switches the card between the credential form and the two entry buttons. It starts
    // false on every visit to the tab.
    val editing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    SectionCard("Garmin Connect") {
        StatusChip(if (bindings.garmin.value) "已绑定" else "未绑定", bindings.garmin.value)
        Spacer(Modifier.height(10.dp))
        if (editing.value) {
            CredentialFields(
                "garmin",
                loginName,
                loginPassword,
                GarminLoginNameChange(loginName),
                GarminLoginPasswordChange(loginPassword),
            )
            // The name and password are captured before the launch, so the values that are sent
            // and later saved are the same even if the fields change while the request runs.
            Button(
                onClick = {
                    busy.value = true
                    val trimmedName = loginName.value.trim()
                    val currentPassword = loginPassword.value
                    scope.launch {
                        // garminLoginResult runs on the IO dispatcher, and its Result is handled
                        // back on the scope's thread. On success, the tokens are saved together
                        // with the account and password, and the form closes.
                        withContext(Dispatchers.IO) { garminLoginResult(trimmedName, currentPassword) }
                            .onSuccess { auth ->
                                bindings.store.saveGarminLogin(trimmedName, currentPassword, auth.accessToken, auth.refreshToken, auth.clientId)
                                DiagnosticLogStore.log(context, "settings", "garmin login saved")
                                editing.value = false
                                message.value = "Garmin Connect 已绑定"
                                isError.value = false
                            }
                            .onFailure { error ->
                                message.value = error.message ?: "Garmin Connect 登录失败"
                                // isError selects the error colour for the message shown below.
                                isError.value = true
                            }
                        // Runs after either branch, so busy always clears and the chip follows the
                        // store.
                        busy.value = false
                        bindings.refresh()
                    }
                },
                enabled = !busy.value && loginName.value.isNotBlank() && loginPassword.value.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.green),
            ) { Text("登录 Garmin Connect") }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = GarminStartEditing(editing, message, isError)) { Text("账号密码登录") }
                // Returning from GarminLoginActivity resumes MainActivity and bumps resumeCount,
                // which is how the chip picks up a web login.
                OutlinedButton(onClick = {
                    DiagnosticLogStore.log(context, "settings", "open garmin auth")
                    context.startActivity(Intent(context, GarminLoginActivity::class.java))
                }) { Text("网页登录") }
            }
        }
        // Shown in both modes, so the credentials can be cleared during an edit.
        OutlinedButton(
            onClick = GarminClearCredentials(bindings.store, context, bindings::refresh, loginName, loginPassword, editing, message, isError),
        ) { Text("清除 Garmin Connect") }
        if (message.value.isNotBlank()) {
            Text(message.value, color = if (isError.value) Color(0xFFC62828) else AppColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
