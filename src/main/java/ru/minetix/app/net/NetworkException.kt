/*
 * A failed connection to the server (no network, refused, timed out), as MinetixApi reports it.
 * Deliberately not an IOException: callers catch the two separately. The UI shows its message.
 */
package ru.minetix.app.net

import java.io.IOException

class NetworkException(cause: IOException) : Exception("Нет связи с сервером. Проверьте подключение к интернету.", cause)
