/*
 * Drives a step-by-step sign-up screen: phone, then a one-time code or a simplified nickname path,
 * then an optional PIN, then a profile name, then account creation. Every step reads and writes
 * one RegistrationState flow that the UI observes. The challenge, the registration token and the
 * countdown job are kept as private fields, outside that state. Most server calls go through
 * launchStep, which sets the loading flag and turns errors into messages. createAccount is the
 * single exit point. restart returns to the start while keeping the mode, phone and nickname.
 */
package ru.minetix.app.ui.registration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minetix.app.data.Nickname
import ru.minetix.app.data.PhoneNumber
import ru.minetix.app.data.Registration
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.NetworkException
import ru.minetix.app.net.OtpChallenge

@HiltViewModel
class RegistrationViewModel @Inject constructor(
    private val reg: Registration,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so concurrent coroutines never overwrite each
     * other's fields.
     */
    private val _state = MutableStateFlow(RegistrationState())
    val state: StateFlow<RegistrationState> = _state.asStateFlow()

    /**
     * Set by onChallenge and cleared by restart; verify silently does nothing while it is null,
     * and resend passes its id to the server.
     */
    private var challenge: OtpChallenge? = null
    /**
     * Comes from simpleRegister or verify; createAccount refuses to proceed without it and
     * restarts instead.
     */
    private var registrationToken: String? = null
    /**
     * At most one countdown runs, because each new challenge, a successful verify and restart all
     * cancel the previous job.
     */
    private var timer: Job? = null

    init {
        // Узнаём режим регистрации с сервера.
        viewModelScope.launch {
            try {
                val m = reg.mode()
                _state.update { s -> s.copy(mode = m) }
            } catch (_: Exception) {
                // Не смогли узнать режим — запросим его снова при отправке телефона.
            }
        }
    }

    // --- телефон ---

    fun onPhoneChange(input: String) {
        // Input is normalized on every keystroke and any old error is cleared, so the message
        // always belongs to the latest input.
        _state.update { s -> s.copy(phone = PhoneNumber.national(input), message = null) }
    }

    fun onNicknameChange(input: String) {
        _state.update { s -> s.copy(nickname = Nickname.normalize(input), message = null) }
    }

    fun submitPhone(): Unit = with(_state.value) {
        // The guard uses the snapshot taken by with, so a double tap during a request is dropped.
        if (!phoneValid || loading) return
        launchStep {
            // If the init request failed, the mode is fetched here and cached in state for later
            // steps such as submitPin and createAccount.
            val m = mode ?: reg.mode().also { loaded -> _state.update { s -> s.copy(mode = loaded) } }
            if (m == "simple") {
                // Упрощённый режим: без кода, ник становится именем профиля.
                if (!Nickname.isValid(nickname)) {
                    _state.update { s ->
                        s.copy(message = "Ник: от 5 до 32 символов — латинские буквы, цифры и «_», начинается с буквы")
                    }
                    return@launchStep
                }
                // In simple mode a token is issued without any code, so the Code step is skipped
                // entirely.
                val result = reg.simpleRegister(e164 = e164, nickname = nickname)
                registrationToken = result.registrationToken
                if (result.registrationLock) {
                    // Номер защищён PIN — сначала спрашиваем его.
                    _state.update { s -> s.copy(step = Step.Pin) }
                    return@launchStep
                }
                // The name is set before createAccount, because createAccount reads a fresh state
                // snapshot when it starts.
                _state.update { s -> s.copy(name = nickname) }
                createAccount()
                return@launchStep
            }
            // Only non-simple modes reach this line; the code length and resend delay come from
            // the challenge through onChallenge.
            val c = reg.requestCode(e164)
            onChallenge(c)
            _state.update { s -> s.copy(step = Step.Code, code = "") }
        }
    }

    // --- код ---

    fun resend(): Unit = with(_state.value) {
        if (resendIn > 0 || loading) return
        launchStep {
            val c = reg.requestCode(e164, challengeId = challenge?.challengeId)
            onChallenge(c)
            _state.update { s -> s.copy(code = "") }
        }
    }

    fun onCodeChange(input: String) {
        if (_state.value.loading) return
        // Non-digits are dropped and the rest is capped at codeLength, so with a length of 6 the
        // input "12a34 567" becomes "123456" and triggers verify right away.
        val digits = input.filter(Char::isDigit).take(_state.value.codeLength)
        _state.update { s -> s.copy(code = digits, message = null) }
        // Дошли до нужной длины — проверяем без лишнего нажатия.
        if (digits.length == _state.value.codeLength) verify(digits)
    }

    private fun verify(code: String) {
        // The code was already trimmed to codeLength by onCodeChange.
        val c = challenge ?: return
        launchStep(
            onError = { e ->
                if (e is ApiException && e.status == 410) {
                    // Код протух — сразу разрешаем запросить новый.
                    _state.update { s -> s.copy(resendIn = 0) }
                }
                _state.update { s -> s.copy(code = "") }
            },
        ) {
            val result = reg.verify(c.challengeId, code)
            registrationToken = result.registrationToken

            // After a successful check no resend is needed, so the countdown stops.
            timer?.cancel()
            _state.update { s ->
                s.copy(
                    step = if (result.registrationLock) Step.Pin else Step.Profile,
                )
            }
        }
    }

    // --- PIN ---

    fun onPinChange(input: String) {
        // The PIN is capped at 32 characters; the minimum of 4 is checked only on submit.
        _state.update { s -> s.copy(pin = input.take(32), message = null) }
    }

    fun submitPin() {
        val pin = _state.value.pin
        // For example, "123" is rejected here without a request, and the step stays Pin.
        if (pin.length < 4) {
            _state.update { s -> s.copy(message = "PIN — не меньше 4 символов") }
            return
        }
        // В упрощённом режиме после PIN сразу создаём аккаунт, имя — ник.
        if (_state.value.mode == "simple") {
            // The nickname is copied into name because simple mode never shows the Profile step.
            _state.update { s -> s.copy(name = s.nickname, message = null) }
            createAccount()
            return
        }
        _state.update { s -> s.copy(step = Step.Profile) }
    }

    // --- профиль ---

    fun onNameChange(input: String) {
        _state.update { s -> s.copy(name = input.take(64), message = null) }
    }

    fun submitProfile() {
        if (_state.value.loading) return
        createAccount()
    }

    // --- завершение ---

    /**
     * Регистрирует аккаунт с полученным токеном; без токена регистрация начинается заново.
     */
    private fun createAccount(): Unit = with(_state.value) {
        // The token is read only once, so a restart during the call cannot clear it mid-request.
        val token = registrationToken
        if (token == null) {
            restart("Время на регистрацию истекло. Начните заново.")
            return
        }
        // Simple mode has no Profile step, so recoverable errors return it to Phone instead.
        val resumeStep = if (mode == "simple") Step.Phone else Step.Profile
        _state.update { s -> s.copy(step = Step.Creating, loading = true, message = null) }

        viewModelScope.launch {
            try {
                // An empty PIN is sent as null, which means no PIN was entered.
                reg.register(
                    e164 = e164,
                    registrationToken = token,
                    name = name,
                    pin = pin.ifEmpty { null },
                )
                _state.update { s -> s.copy(step = Step.Done, loading = false) }
            } catch (e: ApiException) {
                when {
                    e.code == "invalid_pin" -> {
                        // For example, with attemptsLeft = 2 the server text gets ". Осталось
                        // попыток: 2" appended; if it is null, nothing is added.
                        val hint = e.attemptsLeft?.let { ". Осталось попыток: $it" }.orEmpty()
                        _state.update { s ->
                            s.copy(
                                step = Step.Pin,
                                pin = "",
                                loading = false,
                                message = e.message + hint,
                            )
                        }
                    }

                    // Unlike invalid_pin, the entered PIN is kept here.
                    e.code == "registration_locked" ->
                        _state.update { s ->
                            s.copy(
                                step = Step.Pin,
                                loading = false,
                                message = e.message,
                            )
                        }

                    // These statuses end the flow: the token and challenge are dropped and the
                    // user starts again with the server message.
                    e.status == 401 || e.status == 403 || e.status == 409 || e.status == 410 ->
                        restart(e.message)

                    else ->
                        _state.update { s -> s.copy(step = resumeStep, loading = false, message = e.message) }
                }
            } catch (e: NetworkException) {
                // Network failures keep the token, so retrying from resumeStep reuses it.
                _state.update { s -> s.copy(step = resumeStep, loading = false, message = e.message) }
            } catch (_: Exception) {
                // Any other exception gets a fixed text about creating encryption keys.
                _state.update { s ->
                    s.copy(
                        step = resumeStep,
                        loading = false,
                        message = "Не удалось создать ключи шифрования. Попробуйте ещё раз.",
                    )
                }
            }
        }
    }

    /** Системная «Назад». false — шаг не перехватываем. */
    fun back(): Boolean {
        val s = _state.value
        // The request is not intercepted while loading, on the first step, or once creation has
        // started or finished.
        if (s.loading || s.step == Step.Phone || s.step == Step.Done || s.step == Step.Creating) {
            return false
        }
        restart(null)
        return true
    }

    /** Сбрасывает прогресс, сохраняя режим, телефон и ник. */
    private fun restart(message: String?) {
        timer?.cancel()
        challenge = null
        registrationToken = null
        // A fresh state keeps only these four fields; everything else, including step, pin, code
        // and name, returns to its default.
        _state.update { s ->
            RegistrationState(mode = s.mode, phone = s.phone, nickname = s.nickname, message = message)
        }
    }

    // --- внутреннее ---

    private fun onChallenge(c: OtpChallenge) {
        challenge = c
        _state.update { s ->
            s.copy(channel = c.channel, codeLength = c.codeLength, resendIn = c.resendAfter)
        }
        timer?.cancel()
        // The loop checks resendIn itself, so setting it to 0 elsewhere (as verify does on 410)
        // ends the loop after at most one more tick.
        timer = viewModelScope.launch {
            while (_state.value.resendIn > 0) {
                delay(1_000)
                // For example, resendAfter = 60 gives 60 one-second ticks down to 0; coerceAtLeast
                // keeps the value from going negative.
                _state.update { s -> s.copy(resendIn = (s.resendIn - 1).coerceAtLeast(0)) }
            }
        }
    }

    /**
     * Обёртка «loading → запрос → loading=false, а ошибка осмысленным текстом».
     * [onError] нужен шагу кода: при «код протух» разрешается запросить новый.
     */
    private inline fun launchStep(
        crossinline onError: (Exception) -> Unit = {},
        crossinline block: suspend () -> Unit,
    ) {
        // The loading flag is set synchronously, before the coroutine starts, so the loading
        // guards in the callers see it right away.
        _state.update { s -> s.copy(loading = true, message = null) }
        viewModelScope.launch {
            try {
                block()
                // A block that handed over to createAccount leaves its loading flag to it.
                _state.update { s -> if (s.step == Step.Creating) s else s.copy(loading = false) }
            } catch (e: ApiException) {
                // Для неверного кода показываем, сколько попыток осталось.
                val message = if (e.code == "invalid_code" && e.attemptsLeft != null) {
                    "Неверный код. Осталось попыток: ${e.attemptsLeft}"
                } else {
                    e.message
                }
                _state.update { s -> s.copy(loading = false, message = message) }
                // onError runs after the message update, so its own state changes, such as the
                // cleared code, come last; only ApiException and NetworkException are caught here.
                onError(e)
            } catch (e: NetworkException) {
                _state.update { s -> s.copy(loading = false, message = e.message) }
                onError(e)
            }
        }
    }
}
