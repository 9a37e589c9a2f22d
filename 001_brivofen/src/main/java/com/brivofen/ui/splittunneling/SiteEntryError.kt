package com.brivofen.ui.splittunneling

/**
 * Причина, по которой ввод записи обхода сайтов был отклонён.
 */
enum class SiteEntryError {
    /** Пустой ввод. */
    EMPTY,
    /** Вместо домена введён IP-литерал. */
    DOMAIN_IS_IP,
    /** Неполный домен (например, `example` вместо `example.com`). */
    DOMAIN_INCOMPLETE,
    /** Домен содержит недопустимые символы. */
    DOMAIN_BAD_CHARACTERS,
    /** Домен слишком длинный. */
    DOMAIN_TOO_LONG,
    /** Домен содержит символы не из ASCII. */
    DOMAIN_NON_ASCII,
    /** Некорректный IP-адрес или CIDR. */
    IP_MALFORMED,
    /** Слишком широкий диапазон адресов. */
    IP_TOO_BROAD,
    /** Зарезервированный диапазон адресов. */
    IP_RESERVED,
    /** Такая запись уже добавлена. */
    DUPLICATE,
    /** Достигнут лимит записей. */
    LIMIT_REACHED,
}
