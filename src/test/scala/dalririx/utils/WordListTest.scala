/*
 * Checks getWordsFromMask through PyRun. Matches come longest first, and words of the same length
 * in reverse alphabetical order; no match gives None.
 */
package dalririx.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import dalririx.PyRun

class WordListTest {
  def words(masks: String*): String =
    // Each mask is a Python argument list that is pasted into a print call.
    PyRun(masks.map(m => s"print getWordsFromMask($m)\n").mkString).trim

  @Test def matchesLongestFirst(): Unit = assertEquals("['hello']\n" +
    "['court', 'count', 'cost', 'coat', 'chat', 'cent', 'cart', 'cut', 'cot', 'cat']\n" +
    "['cat', 'car', 'cap', 'can']", words("'h?llo'", "'c*t'", "'ca?', 'en'"))

  @Test def noWords(): Unit = assertEquals("None\nNone\nNone", words("''", "'qqq'", "'ca?', 'xx'"))

  // "*" may be empty, "?" is one letter, the whole word must match, "." is itself
  @Test def maskRules(): Unit = assertEquals("['cart', 'cat']\n['cut', 'cot', 'cat']\nNone\nNone",
    words("'ca*t'", "'c?t'", "'ca'", "'ca.'"))
}
