/*
 * Checks SearchQuery.parse: the 8, +7 and bare ten-digit forms of one number all give
 * +79161234567, a padded @Boris_P gives boris_p, and anything malformed gives Invalid.
 */
package ru.minetix.app.ui.chats

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the new-chat search takes for a phone number, for a nickname, and refuses. */
class SearchQueryTest {
    @Test fun numbersBecomeE164AndNicknamesTheirNormalForm() {
        assertEquals(SearchQuery.Phone("+79161234567"), SearchQuery.parse("8 (916) 123-45-67"))
        assertEquals(SearchQuery.Phone("+79161234567"), SearchQuery.parse(" +7 916 123 45 67"))
        assertEquals(SearchQuery.Phone("+79161234567"), SearchQuery.parse("9161234567"))
        assertEquals(SearchQuery.Nick("boris_p"), SearchQuery.parse(" @Boris_P "))
    }

    @Test fun partialNumbersAndForeignCharactersAreRefused() {
        for (text in listOf("", "@", "916 123", "+7 916 123 45 67 8", "борис", "bo_p", "boris p", "1boris"))
            // Each input is the assertion message, so a failure names it.
            assertEquals(text, SearchQuery.Invalid, SearchQuery.parse(text))
    }
}
