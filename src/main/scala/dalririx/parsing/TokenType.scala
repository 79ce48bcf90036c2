/*
 * getTypeOfToken sorts one scanner token's text by trying the kinds in a fixed order and taking
 * the first that fits.
 */
package dalririx.parsing

/**
 * The kinds of token that getFormattedLinesArray reports for display.
 */
object TokenType extends Enumeration {
  val NEWLINE, WHITESPACE, COMMENT, STRING_LITERAL, NUMBER, KEYWORD, NAME, OPERATOR = Value

  private val keywords = Set("and", "as", "assert", "break", "class", "continue", "def", "del", "elif", "else",
    "except", "exec", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "not", "or",
    "pass", "print", "raise", "repeat", "return", "try", "while", "with", "yield")

  def getTypeOfToken(text: String): Value =
    // The order matters: a prefixed string such as r'x' must be caught before the name test, and
    // each keyword also matches Scanner.name. Anything else, even a stray character, counts as
    // OPERATOR.
    if (text == "\n") NEWLINE
    else if (text.startsWith(" ") || text.startsWith("\t")) WHITESPACE
    else if (text.startsWith("#")) COMMENT
    else if (Scanner.stringStart.matcher(text).lookingAt()) STRING_LITERAL
    else if (text.matches(Scanner.number)) NUMBER
    else if (keywords contains text) KEYWORD
    else if (text.matches(Scanner.name)) NAME
    else OPERATOR
}
