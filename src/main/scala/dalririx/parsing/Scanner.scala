package dalririx.parsing

import java.util.regex.Pattern

/**
 * Splits Python source into tokens: each token's offset in the source and its text. The tokens,
 * concatenated, give back the source. An unterminated string or a character that starts no token
 * goes to syntaxError, and scanning goes on.
 */
class Scanner(val source: String) {

  def syntaxError(msg: String, tkn: (Int, String)): Unit = {}

  def toArray: Array[(Int, String)] = {
    val result = Array.newBuilder[(Int, String)]
    val matcher = Scanner.tokenPattern.matcher(source)
    val string = Scanner.stringStart.matcher(source)
    var pos = 0
    while (pos < source.length) {
      val end =
        if (string.region(pos, source.length).lookingAt()) stringEnd(pos, string.end, string.group(1))
        else if (matcher.region(pos, source.length).lookingAt()) matcher.end
        else {
          syntaxError("invalid syntax", (pos, source.substring(pos, pos + 1)))
          pos + 1
        }
      result += ((pos, source.substring(pos, end)))
      pos = end
    }
    result.result()
  }

  /**
   * The end of the string literal at start whose body begins at from. Strings are scanned by hand:
   * a regular expression recurses per character and overflows the stack on long strings.
   */
  private def stringEnd(start: Int, from: Int, quote: String): Int = {
    val triple = quote.length == 3
    var i = from
    while (i < source.length && !source.startsWith(quote, i) && (triple || source(i) != '\n'))
      i += (if (source(i) == '\\') 2 else 1)
    i = i min source.length
    if (source.startsWith(quote, i)) i + quote.length
    else {
      syntaxError(if (triple) "EOF while scanning triple-quoted string literal"
                  else "EOL while scanning string literal", (start, source.substring(start, i)))
      i
    }
  }
}

object Scanner {
  /** The start of a string literal: its prefix and opening quote (group 1). */
  private[parsing] val stringStart = Pattern.compile("(?:[uUbB][rR]?|[rR])?('''|\"\"\"|'|\")")

  private[parsing] val number =
    "(?:0(?:[xX][0-9a-fA-F]+|[oO][0-7]+|[bB][01]+)[lL]?|(?:\\d+\\.\\d*|\\.\\d+|\\d+)(?:[eE][+-]?\\d+)?[jJlL]?)"

  private[parsing] val name = "[\\p{L}_][\\p{L}\\p{N}_]*"

  private val operator = "\\*\\*=|//=|>>=|<<=|\\^\\^=|\\^\\^|\\*\\*|//|>>|<<|<=|>=|==|!=|<>|->" +
    "|[-+*/%&|^]=|[-+*/%&|^~<>=.,:;@`()\\[\\]{}]"

  private val tokenPattern = Pattern.compile(
    "[ \\t]+|\\n|#[^\\n]*|\\\\\\r?\\n|" + number + "|" + name + "|" + operator)
}
