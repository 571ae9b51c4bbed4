/*
 * Renders the whole registration flow as one composable that switches on the step held in the view
 * model's state: phone (plus a nickname in simple mode), code, PIN, profile, and a key-creation
 * screen for every other step. Each step reads the same RegistrationState and sends input and
 * submissions back through RegistrationViewModel methods, so the screen keeps no flow state of its
 * own beyond focus requesters and scroll positions. Steps change only when the view model changes
 * state.step. Reaching Done hands control to the caller through onDone, and system back is routed
 * to vm.back() on the steps after the phone step.
 */
package ru.minetix.app.ui.registration

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.app.data.PhoneNumber
import ru.minetix.app.data.ThemedBackground
import ru.minetix.core.designsystem.CodeField
import ru.minetix.core.designsystem.PrimaryButton
import ru.minetix.core.designsystem.MinetixMark
import ru.minetix.core.designsystem.Minetix

/**
 * Экран регистрации: номер → код (SMS / звонок) → профиль → «создаём ключи».
 */
@Composable
fun RegistrationScreen(
    vm: RegistrationViewModel,
    onDone: () -> Unit,
) {
    // Collection is tied to the lifecycle, so state updates are not collected while the screen is
    // below the started state.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on the step, the effect restarts on every step change, so onDone runs once per entry
    // into Done rather than on every recomposition.
    LaunchedEffect(state.step) { if (state.step == Step.Done) onDone() }
    // Системная «назад» на шагах после ввода номера возвращает на предыдущий шаг.
    BackHandler(enabled = state.step == Step.Code || state.step == Step.Pin || state.step == Step.Profile) { vm.back() }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        ThemedBackground("registration", MaterialTheme.colorScheme.background, 0.55f) {
            // Done falls into the else branch too, so the key-creation screen stays visible while
            // onDone navigates away.
            when (state.step) {
                Step.Phone -> PhoneStep(state, vm)
                Step.Code -> CodeStep(state, vm)
                Step.Pin -> PinStep(state, vm)
                Step.Profile -> ProfileStep(state, vm)
                else -> CreatingStep()
            }
        }
    }
}

/**
 * Shared scrolling layout for the input steps. Scrolling keeps the button reachable when the
 * keyboard or a small screen squeezes the column.
 */
@Composable
private fun StepColumn(onBack: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A back arrow is shown only when the caller passes a handler, which the phone step does
        // not.
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.padding(start = 0.dp)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад")
            }
        } else {
            // Without a back button, this spacer takes its place so the phone step's content
            // starts at a similar height to the other steps.
            Spacer(Modifier.height(48.dp))
        }
        content()
    }
}

/**
 * Emits nothing, not even the spacer, when there is no error, so no empty gap is reserved under
 * the fields.
 */
@Composable
private fun ErrorText(error: String?) {
    if (error != null) {
        Spacer(Modifier.height(12.dp))
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
}

// ─────────────────────────────── шаг 1: номер ───────────────────────────────

@Composable
private fun PhoneStep(state: RegistrationState, vm: RegistrationViewModel) {
    // Runs once when the step first enters composition and moves focus to the first field.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    StepColumn {
        MinetixMark(size = 64.dp)
        Spacer(Modifier.height(28.dp))
        // Simple mode changes the title, the description, the button label and the footnote, and
        // adds the nickname field.
        val simple = state.mode == "simple"
        Text(if (simple) "Регистрация" else "Вход в ШЁПОТ", style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(10.dp))
        Text(
            if (simple)
                "Придумайте ник и укажите номер телефона — по ним вас найдут друзья. " +
                "Переписка шифруется на вашем устройстве."
            else
                "Укажите номер телефона. Переписка шифруется на вашем устройстве — " +
                "сервер видит только зашифрованные данные.",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(28.dp))

        // In simple mode the nickname field owns the focus requester, so the cursor starts on the
        // nickname instead of the phone number.
        if (simple) {
            // Простой режим: дополнительно поле ника.
            OutlinedTextField(
                value = state.nickname, onValueChange = vm::onNicknameChange,
                textStyle = MaterialTheme.typography.titleMedium,
                label = { Text("Ник") },
                prefix = { Text("@") },
                supportingText = { Text("Латинские буквы, цифры и _") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth().focusRequester(focus), shape = MaterialTheme.shapes.medium,
            )
            Spacer(Modifier.height(12.dp))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Префикс страны (РФ/КЗ — зона +7).
            Box(
                Modifier
                    .height(56.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.shapes.medium)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("🇷🇺 +7", style = MaterialTheme.typography.titleMedium) }

            Spacer(Modifier.width(10.dp))

            // The field never keeps its own text. It always shows PhoneNumber.format(state.phone),
            // with the selection placed at the end of that formatted string, so each keystroke is
            // sent to the view model as the whole displayed text. The cursor is re-pinned to the
            // end on every recomposition. The focus requester is attached here only when the
            // nickname field is absent, so exactly one field holds it.
            OutlinedTextField(
                value = TextFieldValue(PhoneNumber.format(state.phone), TextRange(PhoneNumber.format(state.phone).length)),
                onValueChange = { vm.onPhoneChange(it.text) },
                placeholder = { Text("Номер телефона") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { vm.submitPhone() }),
                modifier = Modifier.weight(1f).let { if (simple) it else it.focusRequester(focus) },
                shape = MaterialTheme.shapes.medium,
                textStyle = MaterialTheme.typography.titleMedium,
            )
        }

        ErrorText(state.message)
        Spacer(Modifier.height(24.dp))
        // The button is enabled only by state.canSubmitPhone, which the view model computes, and
        // it shows progress while state.loading is set.
        PrimaryButton(if (simple) "Зарегистрироваться" else "Получить код", vm::submitPhone, enabled = state.canSubmitPhone, loading = state.loading)
        Spacer(Modifier.height(16.dp))
        Text(
            if (simple)
                "Номера России и Казахстана."
            else
                "Номера России и Казахстана. Нажимая «Получить код», вы соглашаетесь " +
                    "получить звонок или SMS с кодом.",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ─────────────────────────────── шаг 2: код ───────────────────────────────

@Composable
private fun CodeStep(state: RegistrationState, vm: RegistrationViewModel) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Any channel other than "flashcall" is treated as SMS for the icon, the headline, the hint
    // and the resend labels.
    val isFlash = state.channel == "flashcall"

    StepColumn(onBack = { vm.back() }) {
        Spacer(Modifier.height(8.dp))
        Icon(
            if (isFlash) Icons.Rounded.Call else Icons.Rounded.MailOutline,
            null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(36.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(if (isFlash) "Ждите звонок" else "Код из SMS", style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(10.dp))
        // In flash-call mode, state.codeLength tells the user how many trailing digits of the
        // calling number to type.
        Text(
            if (isFlash)
                "На ${PhoneNumber.pretty(state.e164)} поступит звонок. Отвечать не нужно — " +
                    "введите последние ${state.codeLength} цифры номера, с которого звонят."
            else
                "Мы отправили SMS с кодом на ${PhoneNumber.pretty(state.e164)}.",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(28.dp))
        // The code cells are tinted as an error whenever state.message is non-null, and they are
        // disabled while a check is running so the code cannot change mid-request.
        CodeField(
            value = state.code,
            length = state.codeLength,
            onValueChange = vm::onCodeChange,
            focusRequester = focus,
            isError = state.message != null,
            enabled = !state.loading,
        )
        ErrorText(state.message)

        Spacer(Modifier.height(20.dp))
        // Only one of three things shows at a time. While loading, a spinner shows. While
        // state.resendIn is positive, a countdown shows. Once it reaches zero, the resend button
        // appears. For example, resendIn = 42 shows "…через 0:42" and no button.
        if (state.loading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Проверяем…", style = MaterialTheme.typography.bodyMedium)
            }
        } else if (state.resendIn > 0) {
            Text(
                (if (isFlash) "Позвонить ещё раз" else "Отправить код ещё раз") +
                    " через ${formatSeconds(state.resendIn)}",
                color = Minetix.colors.muted, style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            TextButton(onClick = { vm.resend() }) {
                Text(if (isFlash) "Позвонить ещё раз" else "Отправить код ещё раз")
            }
        }

        Spacer(Modifier.height(4.dp))
        // Has the same effect as the back arrow and system back: vm.back() decides which step
        // comes before the code step.
        TextButton(onClick = { vm.back() }) { Text("Изменить номер") }
    }
}

// ─────────────────────────────── шаг: PIN-код ───────────────────────────────

/**
 * PIN регистрации: запрашивается, когда номер уже зарегистрирован и защищён PIN-кодом.
 */
@Composable
private fun PinStep(state: RegistrationState, vm: RegistrationViewModel) {
    // Focuses the PIN field as soon as the step appears.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    StepColumn(onBack = { vm.back() }) {
        Spacer(Modifier.height(8.dp))
        Icon(Icons.Rounded.Lock, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(16.dp))
        Text("PIN регистрации", style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(10.dp))
        Text(
            "Этот номер уже зарегистрирован и защищён PIN-кодом. Введите PIN, который " +
                "задавали в настройках ШЁПОТ.",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))

        // PasswordVisualTransformation masks the digits on screen, and the NumberPassword keyboard
        // limits typing to digits. The view model still receives the raw text.
        OutlinedTextField(
            value = state.pin,
            onValueChange = vm::onPinChange,
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { vm.submitPin() }),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            shape = MaterialTheme.shapes.medium,
        )

        ErrorText(state.message)
        Spacer(Modifier.height(24.dp))
        // Continue stays disabled until at least 4 characters are entered. The keyboard's Done
        // action calls submitPin without that check.
        PrimaryButton("Продолжить", vm::submitPin, enabled = state.pin.length >= 4)
    }
}

// ─────────────────────────────── шаг 3: профиль ───────────────────────────────

@Composable
private fun ProfileStep(state: RegistrationState, vm: RegistrationViewModel) {
    StepColumn(onBack = { vm.back() }) {
        Spacer(Modifier.height(8.dp))
        Text("Как вас зовут?", style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(10.dp))
        Text(
            "Имя увидят только ваши собеседники: оно шифруется ключом профиля. " +
                "Можно оставить пустым.",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = state.name,
            onValueChange = vm::onNameChange,
            label = { Text("Имя") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { vm.submitProfile() }),
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )

        ErrorText(state.message)
        Spacer(Modifier.height(24.dp))
        // The button has no enabled condition because the name may be left empty. It only shows
        // progress while state.loading is set.
        PrimaryButton("Готово", vm::submitProfile, loading = state.loading)
    }
}

// ─────────────────────────────── шаг 4: создание ключей ───────────────────────────────

@Composable
private fun CreatingStep() {
    // Has no back button, and the BackHandler above is disabled for this step, so system back gets
    // the default behaviour here.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MinetixMark(size = 72.dp)
        Spacer(Modifier.height(28.dp))
        CircularProgressIndicator()
        Spacer(Modifier.height(20.dp))
        Text(
            "Создаём ключи шифрования",
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Ключи появляются только на этом телефоне. На сервер уходят лишь их публичные части.",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Splits seconds into minutes and zero-padded seconds: 75 gives "1:15" and 5 gives "0:05". It is
 * only called here with positive values.
 */
private fun formatSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
