/*
 * Draws the sign-in form inside a caller's column: a row of three mode buttons, an email field,
 * either a password field or a reset-token and new-password pair, a submit button, an extra button
 * in reset mode, and any status message. All state lives with the caller in the MutableState
 * holders passed in. Reading mode.value, busy.value and message.value here makes the form
 * recompose when they change. Field and button callbacks are built by helper factories given those
 * same holders. Requests go through the caller's CoroutineScope and UserSession, and while busy is
 * true both action buttons are disabled.
 */
package com.rennenia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rennenia.data.UserSession
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.AuthFormContent(
    email: MutableState<String>,
    password: MutableState<String>,
    resetToken: MutableState<String>,
    newPassword: MutableState<String>,
    mode: MutableState<Int>,
    busy: MutableState<Boolean>,
    session: UserSession,
    context: Context,
    scope: CoroutineScope,
    message: MutableState<String>,
    onLoggedIn: (String, String) -> Unit,
) {
    // mode: 0 = login, 1 = register, 2 = password reset
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each mode button is shown as selected when mode.value equals its index, and weight(1f)
        // splits the row width equally among the three.
        AuthModeButton("登录", mode.value == 0, Modifier.weight(1f)) { selectLoginMode(mode) }
        AuthModeButton("注册", mode.value == 1, Modifier.weight(1f)) { selectRegisterMode(mode) }
        AuthModeButton("找回", mode.value == 2, Modifier.weight(1f)) { selectResetMode(mode) }
    }
    Spacer(Modifier.height(14.dp))
    OutlinedTextField(
        value = email.value,
        onValueChange = updateEmail(email),
        modifier = Modifier.fillMaxWidth(),
        label = emailLabel(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    // Any mode other than 2 shows the password field, so login and register share it. Because the
    // holder belongs to the caller, its text is not cleared here when reset mode hides the field.
    if (mode.value != 2) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password.value,
            onValueChange = updatePassword(password),
            modifier = Modifier.fillMaxWidth(),
            label = passwordLabel(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
    }
    // Reset mode swaps in the token and new-password fields. The token field sets no keyboard type
    // and no masking, unlike the new-password field.
    if (mode.value == 2) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = resetToken.value,
            onValueChange = updateResetToken(resetToken),
            modifier = Modifier.fillMaxWidth(),
            label = resetTokenLabel(),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = updateNewPassword(newPassword),
            modifier = Modifier.fillMaxWidth(),
            label = newPasswordLabel(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
    }
    Spacer(Modifier.height(16.dp))
    // submitAuth runs on each recomposition to build the click callback. It receives the holders
    // themselves rather than their values, so the returned callback can reach the current mode and
    // fields as well as busy and message.
    Button(
        onClick = submitAuth(
            session = session,
            context = context,
            scope = scope,
            mode = mode,
            busy = busy,
            message = message,
            onLoggedIn = onLoggedIn,
            email = email,
            password = password,
            resetToken = resetToken,
            newPassword = newPassword,
        ),
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.green),
    ) {
        // The label is built from busy and mode, so it updates when a request starts or ends and
        // when the mode switches.
        authSubmitContent(busy, mode)
    }
    // The secondary button exists only in reset mode and is given the email holder but none of the
    // password or token holders.
    if (mode.value == 2) {
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = requestPasswordReset(
                session = session,
                email = email,
                scope = scope,
                busy = busy,
                message = message,
                context = context,
                mode = mode,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            shape = RoundedCornerShape(8.dp),
        ) {
            secondaryButtonContent()
        }
    }
    // An empty or whitespace-only message hides both the text and its spacer, so no gap is left
    // below the buttons.
    if (message.value.isNotBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(message.value, color = AppColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
