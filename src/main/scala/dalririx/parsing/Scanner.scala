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
    val badString = Scanner.unterminatedString.matcher(source)
    var pos = 0
    while (pos < source.length) {
      val end =
        if (matcher.region(pos, source.length).lookingAt()) matcher.end
        else if (badString.region(pos, source.length).lookingAt()) {
          val triple = badString.group(1).length == 3
          val end = if (triple) source.length else badString.end
          syntaxError(if (triple) "EOF while scanning triple-quoted string literal"
                      else "EOL while scanning string literal", (pos, source.substring(pos, end)))
          end
        } else {
          syntaxError("invalid syntax", (pos, source.substring(pos, pos + 1)))
          pos + 1
        }
      result += ((pos, source.substring(pos, end)))
      pos = end
    }
    result.result()
  }
}

object Scanner {
  private val prefix = "(?:[uUbB][rR]?|[rR])?"

  private[parsing] val stringLiteral = prefix + "(?:'''(?:[^'\\\\]|\\\\[\\s\\S]|'(?!''))*'''" +
    "|\"\"\"(?:[^\"\\\\]|\\\\[\\s\\S]|\"(?!\"\"))*\"\"\"" +
    "|'(?:[^'\\\\\\n]|\\\\[\\s\\S])*'|\"(?:[^\"\\\\\\n]|\\\\[\\s\\S])*\")"

  private[parsing] val number =
    "(?:0[xX][0-9a-fA-F]+[lL]?|(?:\\d+\\.\\d*|\\.\\d+|\\d+)(?:[eE][+-]?\\d+)?[jJlL]?)"

  private[parsing] val name = "[\\p{L}_][\\p{L}\\p{N}_]*"

  private val operator = "\\*\\*=|//=|>>=|<<=|\\^\\^=|\\^\\^|\\*\\*|//|>>|<<|<=|>=|==|!=|<>|->" +
    "|[-+*/%&|^]=|[-+*/%&|^~<>=.,:;@`()\\[\\]{}]"

  private val tokenPattern = Pattern.compile(
    "[ \\t]+|\\n|#[^\\n]*|\\\\\\r?\\n|" + stringLiteral + "|" + number + "|" + name + "|" + operator)

  private val unterminatedString = Pattern.compile(prefix + "('''|\"\"\"|'|\")[^\\n]*")
}
