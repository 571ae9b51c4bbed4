/*
 * Backs the profile screen with one ProfileState flow that load, setAvatar, the two field handlers
 * and save all write to. load first shows the session name and phone. It then fetches the server
 * profile and decrypts the avatar with the profile key read from SignalDao. setAvatar and save
 * read the same key on the IO dispatcher and encrypt before calling updateProfile. Their
 * avatarBusy and loading flags reject a second call while one is running. load and save return
 * without changes when there is no session.
 */
package ru.minetix.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.minetix.app.data.Nickname
import ru.minetix.app.data.PhoneNumber
import ru.minetix.app.data.ProfileCipher
import ru.minetix.app.db.SignalDao
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.NetworkException
import ru.minetix.app.net.ProfileUpdate
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.secure.SecretStore

/**
 * Профиль пользователя: ник, имя, аватар. Имя и фото попадают на сервер только
 * в зашифрованном виде под ключом профиля.
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val api: MinetixApi,
    private val secrets: SecretStore,
    private val signal: SignalDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Every write goes through update on a copy of the current value, so fields set by another
     * coroutine are kept rather than overwritten.
     */
    val state = MutableStateFlow(ProfileState())

    fun load() {
        val s = secrets.session.value ?: return
        state.update { it.copy(name = s.name, phone = PhoneNumber.pretty(s.e164)) }
        viewModelScope.launch {
            // Any fetch failure is swallowed, so the screen keeps only the session name and phone,
            // and nickname and avatar stay as they were.
            val p = runCatching { api.profile(s.accountId) }.getOrNull() ?: return@launch
            // A missing identity gives a null key, and then avatar ends up null even if the server
            // sent ciphertext. A bad Base64 string or a failed decryption also gives null.
            val key = withContext(Dispatchers.IO) { signal.localIdentity()?.profileKey }
            // Аватар приходит зашифрованным, расшифровываем своим ключом профиля.
            val avatar = key?.let { k ->
                p.avatarCiphertext?.let { c ->
                    runCatching { ProfileCipher.decryptBytes(k, Base64.getDecoder().decode(c)) }.getOrNull()
                }
            }
            // The field shows an empty string while savedNickname stays null, so save still sees
            // an untouched empty nickname as unchanged.
            state.update { it.copy(nickname = p.nickname.orEmpty(), savedNickname = p.nickname,
                avatar = avatar) }
        }
    }

    /** Ставит фото профиля (или удаляет при null). */
    fun setAvatar(uri: Uri?) {
        // Rejects a new pick while an upload is running. The flag is cleared on every exit path
        // below.
        if (state.value.avatarBusy) return
        state.update { it.copy(avatarBusy = true, error = null, message = null) }
        viewModelScope.launch {
            try {
                // A null uri means removal: jpeg stays null and the blob sent is an empty string.
                val jpeg = withContext(Dispatchers.IO) { uri?.let { squareJpeg(it) } }
                // A missing key throws from error(), which the generic handler turns into the
                // fixed failure message.
                val key = withContext(Dispatchers.IO) { signal.localIdentity()?.profileKey }
                    ?: error("нет ключа профиля")
                val blob = if (jpeg != null) Base64.getEncoder().encodeToString(ProfileCipher.encryptBytes(key, jpeg)) else ""
                api.updateProfile(ProfileUpdate(avatar = blob))
                // The plaintext JPEG is kept for display, not the ciphertext that was sent.
                state.update { it.copy(avatar = jpeg, avatarBusy = false, message = if (jpeg != null) "Фото обновлено" else "Фото удалено") }
            } catch (e: ApiException) {
                state.update { it.copy(avatarBusy = false, error = e.message) }
            } catch (e: Exception) {
                state.update { it.copy(avatarBusy = false, error = "Не удалось обновить фото") }
            }
        }
    }

    /** Читает выбранное фото, обрезает в квадрат 256×256 и сжимает в JPEG. */
    private fun squareJpeg(uri: Uri): ByteArray {
        // On API 28+ the decoder downsamples while decoding so the shorter side is about 512 px.
        // For example, 4000×3000 gives s ≈ 5.86 and a target of about 682×512, while images whose
        // shorter side is 512 or less decode at full size. The software allocator keeps the pixels
        // in ordinary memory for cropping and compressing.
        val full = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.graphics.ImageDecoder.decodeBitmap(android.graphics.ImageDecoder.createSource(context.contentResolver, uri)) { d, info, _ ->
                val s = minOf(info.size.width, info.size.height) / 512f; if (s > 1f) d.setTargetSize((info.size.width / s).toInt(), (info.size.height / s).toInt())
                d.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Older devices decode at full resolution with no downsampling.
            context.contentResolver.openInputStream(uri)!!.use { android.graphics.BitmapFactory.decodeStream(it) }
        }
        val side = minOf(full.width, full.height)
        // Takes a centred square. For example, 682×512 gives side 512 with an x offset of 85 and a
        // y offset of 0.
        val cropped = android.graphics.Bitmap.createBitmap(full, (full.width - side) / 2, (full.height - side) / 2, side, side)
        // The output is always 256×256, upscaled when the crop is smaller, and is then encoded at
        // JPEG quality 82.
        val scaled = android.graphics.Bitmap.createScaledBitmap(cropped, 256, 256, true)
        val out = ByteArrayOutputStream()
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, out)
        return out.toByteArray()
    }

    /**
     * Clearing error and message on each keystroke hides feedback left from the last save.
     */
    fun onNickname(v: String) = state.update { it.copy(nickname = Nickname.normalize(v), error = null, message = null) }

    /**
     * The name is capped at 64 characters here and trimmed only in save.
     */
    fun onName(v: String) = state.update { it.copy(name = v.take(64), error = null, message = null) }

    fun save() {
        val cur = state.value
        val session = secrets.session.value ?: return
        // Blocks a second save while one is in flight.
        if (cur.loading) return

        // Ник проверяем, только если его меняют; пустой ник допустим.
        val nickChanged = cur.nickname.isNotEmpty() && cur.nickname != cur.savedNickname
        if (nickChanged && !Nickname.isValid(cur.nickname)) {
            state.update { it.copy(error = "Ник: от 5 до 32 символов — латинские буквы, цифры и «_», начинается с буквы") }
            return
        }

        state.update { it.copy(loading = true, error = null, message = null) }
        viewModelScope.launch {
            try {
                // Имя шифруем своим ключом профиля; открытым уходит только ник.
                val key = withContext(Dispatchers.IO) { signal.localIdentity()?.profileKey } ?: error("нет ключа профиля")
                // The name is always re-encrypted and sent, even when it has not changed.
                val sealedName = Base64.getEncoder().encodeToString(
                    ProfileCipher.encryptName(key, cur.name.trim())
                )
                val p = api.updateProfile(
                    ProfileUpdate(nickname = if (nickChanged) cur.nickname else null, encryptedName = sealedName)
                )
                // Локально тоже держим имя.
                secrets.saveSession(session.copy(name = cur.name.trim()))
                // The nickname is taken from the server response, so the field shows what the
                // server actually stored.
                state.update { it.copy(loading = false, nickname = p.nickname.orEmpty(), savedNickname = p.nickname,
                    message = "Сохранено") }
            } catch (e: ApiException) {
                state.update { it.copy(loading = false, error = e.message) }
            } catch (e: NetworkException) {
                state.update { it.copy(loading = false, error = e.message) }
            } catch (e: Exception) {
                state.update { it.copy(loading = false, error = "Не удалось сохранить. Попробуйте ещё раз.") }
            }
        }
    }
}
