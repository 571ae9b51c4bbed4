package ru.minetix.app.media

/** Вложение повреждено или для его скачивания не хватает данных. */
class CorruptAttachmentException(msg: String) : Exception(msg)
