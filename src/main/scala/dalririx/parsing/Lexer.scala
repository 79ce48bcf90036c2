/*
 * Turns the source into (offset, text) tokens with a Scanner and builds several views on them.
 * These views are: a reduced list without comments, continuations or non-indenting whitespace;
 * per-line token lists tagged with a TokenType; a PreParser structure; and a Python translation
 * that can rewrite 'repeat' loops and Sage-style power operators. The raw and reduced lists are
 * lazy and built once, and bracket checking and argument extraction read the reduced list. Errors
 * from the scanner and from this class go through syntaxError, which either throws PySyntaxError
 * or returns null so that work continues.
 */
package dalririx.parsing

import scala.annotation.tailrec
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import org.python.core.PySyntaxError
import dalririx.core.Preferences

class Lexer(val source: String, val filename: String, val throwSyntaxErrors: Boolean = true) {

  lazy val tokenList: Array[(Int, String)] = {

    // The anonymous Scanner subclass sends scanner errors to this lexer's syntaxError, so they get
    // the same line/offset reporting and obey throwSyntaxErrors.
    val scanner = new Scanner(source) {
      override def syntaxError(msg: String, tkn: (Int, String)): Unit = Lexer.this.syntaxError(msg, tkn)
    }

    scanner.toArray
  }

  object Token {
    def apply(tkn: (Int, String)): Token = new Token(tkn._1, tkn._2)

    /**
     * Yields the text only for non-empty tokens, so a pattern like Token("\n") can never match an
     * empty token.
     */
    def unapply(tkn: Token): Option[String] = if (tkn.text != "") Some(tkn.text) else None
  }

  /**
   * pos is a character offset into source; position turns it into a line and an offset only when
   * asked.
   */
  class Token(val pos: Int, val text: String) {

    /**
     * True for any text that starts with a space or tab, such as an indentation run.
     */
    def isWhitespace: Boolean = {
      text.startsWith(" ") || text.startsWith("\t")
    }

    def isNewline: Boolean = text == "\n"

    def isOpenBracket: Boolean = Set("(", "[", "{") contains text

    def isCloseBracket: Boolean = Set(")", "]", "}") contains text

    /**
     * Besides statement keywords, 'repeat' counts here, and so do augmented-assignment operators,
     * including "^^=".
     */
    def isLevelOneKeyword: Boolean = {
      Set("assert", "break", "class", "def", "elif", "except", "finally", "from", "global", "import", "nonlocal",
        "pass", "repeat", "return", "try", "while", "+=", "-=", "*=", "/=", "%=", "**=", "//=", "&=", "|=", "^=",
        "^^=") contains text
    }

    /**
     * Gives the partner bracket in either direction, or "" for other text; checkBrackets compares
     * this with the top of its stack.
     */
    def getMatchingBracket: String = text match {
      case "(" => ")"
      case ")" => "("
      case "[" => "]"
      case "]" => "["
      case "{" => "}"
      case "}" => "{"
      case _   => ""
    }

    def position: (Int, Int) = getPosition(pos)

    def positionString: String = {
      val p = position
      "Line %d, Offset %d".format(p._1, p._2)
    }

    def asTuple: (Int, String) = (pos, text)

    override def toString(): String = if (text == "\n") "<NEWLINE>" else text
  }

  lazy val structTokenList: Array[dalririx.parsing.Token] = new PreParser(this).structTokenList

  /**
    * Filters out empty tokens, comments, line continuation symbols and all ws except the one at the beginning
    * of a line.
    *
    * @return the token list with 'unimportant' space removed
    */
  lazy val reducedTokenList: List[Token] = {

    // Keeps whitespace only as indentation. A newline followed by whitespace keeps both unless
    // another newline comes next; a blank line holding only spaces is dropped whole. Any other
    // whitespace is dropped. Example: "\n", "  ", "\n", "x" becomes "\n", "x".
    def _transform_token_list(tknList: List[Token]) = {
      val result = new ListBuffer[Token]

      @tailrec
      def _transform(tknLst: List[Token]): Unit = tknLst match {
        case Nil =>
        case Token("\n") :: Nil =>
          result += tknLst.head
        case Token("\n") :: x :: Nil =>
          result += tknLst.head
          if (! (x.isNewline || x.isWhitespace)) result += x
        // rest is never empty here, because the two-token case above has already matched that
        // input.
        case Token("\n") :: x :: rest if x.isWhitespace =>
          if (! rest.head.isNewline) {
            result += tknLst.head
            result += x
          }
          _transform(rest)
        case x :: rest =>
          if (! x.isWhitespace) result += x
          _transform(rest)
      }

      _transform(tknList)
      result.toList
    } // _transform_token_list

    // Drops empty tokens, "#" comments and backslash-newline continuations before the whitespace
    // pass.
    val result = for (tkn <- tokenList.toList if tkn._2 != "" && ! tkn._2.startsWith("#") && tkn._2 != "\\\n")
      yield Token(tkn)

    // Whitespace at the very start has no newline before it, so it is kept here as indentation of
    // the first line.
    if (! result.isEmpty && result.head.isWhitespace) result.head :: _transform_token_list(result.tail)
    else _transform_token_list(result)
  }

  def getReducedTokenList: List[(Int, String)] = reducedTokenList.map(_.asTuple)

  /**
   * Pushes opening brackets from the reduced list, and each closer must match the top. When
   * syntaxError does not throw, an unmatched closer leaves the stack as it is and checking goes
   * on.
   */
  def checkBrackets(): Unit = {

    var stack: List[Token] = Nil

    def checkStackTop(expectedText: String): Boolean = {
      !stack.isEmpty && stack.head.text == expectedText
    }

    for (tkn <- reducedTokenList) {
      if (tkn.isCloseBracket) {
        if (checkStackTop(tkn.getMatchingBracket)) stack = stack.tail
        else syntaxError("unmatched extra parenthesis", tkn)
      }
      else if (tkn.isOpenBracket) {
        stack = tkn :: stack
      }
    }

    // stack.last is the earliest bracket still open, e.g. in "f((x)" the first "(" is reported.
    if (stack.nonEmpty) syntaxError("unmatched parenthesis", stack.last)
  }

  def check(): SuiteToken = {

    checkBrackets()
    new PreParser(this).scriptToken
  }

  private val sagePowerOpTransforms = collection.immutable.Map(
    "^" -> "**", "^^" -> "^", "^=" -> "**=", "^^=" -> "^=")

  /**
    * Transforms the token list into Python code. Depending on the preferences, occurrences of 'repeat' are
    * replaced by a construct using for or while, and Sage-style power operators are replaced by their Python
    * counterparts.
    */
  def transformToPythonCode: String = {

    // Works on the raw tokenList, so whitespace, comments and newlines are copied to the output
    // unless a rewrite replaces them.
    val replaceRepeat = Preferences.isTrue("jython.repeatloop")
    val replacePowerOp = Preferences.isTrue("jython.sagepowerop|false")

    val result = new ListBuffer[String]
    var repCounter = 0
    var idx = 0
    while (idx < tokenList.length) {
      tokenList(idx)._2 match {
        case "repeat" if replaceRepeat && idx < tokenList.length - 2 =>
          idx += 1
          if (tokenList(idx)._2.startsWith(" ")) idx += 1
          tokenList(idx)._2 match {
            case ":" =>
              if (idx < tokenList.length - 2 && tokenList(idx + 1)._2 == " " &&
                  tokenList(idx + 2)._2.forall(ch => ch.isDigit)) idx += 1
              // For 'repeat: N' with a digit-only count that ends the line, the error says the
              // colon must come last. If that does not throw, a numbered for loop is still emitted
              // and idx moves past the colon and count. In the other case 'repeat:' becomes "while
              // True"; the colon is left at idx, and the next pass copies it.
              if (tokenList(idx + 1)._2.forall(ch => ch.isDigit)) {
                val repCount = tokenList(idx + 1)._2
                var ok = true
                if (! (idx + 2 == tokenList.length || tokenList(idx + 2)._2 == "\n")) {
                  if (! (idx + 3 < tokenList.length && tokenList(idx + 2)._2 == " " && tokenList(idx + 3)._2 == "\n"))
                    ok = false
                }
                if (ok) {
                  syntaxError("colon must come at the end", tokenList(idx + 1))
                  repCounter += 1
                  result += "for __i%d in xrange(%s):".format(repCounter, repCount)
                  idx += 2
                }
              }
              else result += "while True"
            // Gives each loop a fresh counter __i1, __i2, … and wraps the count in
            // xrange(int(...)). Tokens are copied until a colon at brace depth 0, where "))" goes
            // before it; a colon inside {...} does not end the count. Example: "repeat 10:" gives
            // "for __i1 in xrange(int(10)):", and the space after repeat is skipped.
            case _   =>
              repCounter += 1
              result += "for __i%d in xrange(int(".format(repCounter)
              var lvl = 0
              while (idx < tokenList.length && lvl >= 0) {
                val tkn = tokenList(idx)._2
                tkn match {
                  case ":" => if (lvl == 0) {
                    result += "))"
                    lvl = -1 // break
                  }
                  case "{" => lvl += 1
                  case "}" => lvl -= 1
                  case _   =>
                }
                result += tkn
                idx += 1
              }
          }
        // "^" becomes "**" and "^^" becomes Python's "^", and the same holds for the augmented
        // forms.
        case  op @("^" | "^^" | "^=" | "^^=") if replacePowerOp => result += sagePowerOpTransforms(op); idx += 1
        case tkn => result += tkn; idx += 1
      }
    }

    result.mkString("")
  }

  /**
   * The line number is 1-based, and the offset counts characters after the last newline before
   * pos. Example: source "ab\ncd", pos 4 gives (2, 1).
   */
  protected def getPosition(pos: Int): (Int, Int) = {
    val txt = source.take(pos)
    val line = txt.count(_ == '\n') + 1 // Line count start with 1
    val offs = if (line > 1) txt.length - txt.lastIndexOf("\n") - 1 else txt.length
    (line, offs)
  }

  /**
   * Returns the whole line holding pos without its newline. For pos 4 in "ab\ncd" the previous
   * newline is at 2 and there is no next one, so it gives "cd". Any exception yields "".
   */
  protected def getLineText(pos: Int): String = {
    try {
      val startIndex = source.lastIndexOf("\n", pos - 1)
      val stopIndex = source.indexOf("\n", pos)
      if (startIndex < stopIndex) source.slice(startIndex + 1, stopIndex)
      else if (startIndex >= 0) source.drop(startIndex + 1)
      else if (stopIndex > 0) source.take(stopIndex)
      else source
    }
    catch {
      case _: Throwable => ""
    }

  }

  /**
   * Cuts the raw tokens into lines at NEWLINE tokens. A string literal that spans lines is split
   * at its newlines, and each piece starts a new line and keeps the STRING_LITERAL tag.
   */
  def getFormattedLinesArray: Array[Array[(TokenType.Value, String)]] = {

    val lines = new ArrayBuffer[Array[(TokenType.Value, String)]]
    val currentLine = new ArrayBuffer[((TokenType.Value, String))]

    for {
      (_, token) <- tokenList
      tknType = TokenType.getTypeOfToken(token)
    } {
      if (tknType == TokenType.NEWLINE) {
        lines += currentLine.toArray
        currentLine.clear()
      } else if (tknType == TokenType.STRING_LITERAL && token.contains("\n")) {
        val str = token.split("\n")
        currentLine += ((tknType, str(0)))
        for (s <- str.drop(1)) {
          lines += currentLine.toArray
          currentLine.clear()
          currentLine += ((tknType, s))
        }
      } else currentLine += ((tknType, token))
    }
    // A last line without a closing newline is still added, but an empty last line is not.
    if (currentLine.nonEmpty) lines += currentLine.toArray

    lines.toArray
  }

  /**
    * primitive extraction of argument list in parenthesis after occurrence of given function name
    *
    * @param funcName    the name of the function
    * @param numbersOnly extract arguments as numerals 1.2.3 etc instead of argument names
    * @return map of argument position or name --> assigned value
    */
  def extractFunctionArgList(funcName: String, numbersOnly: Boolean): Map[String, String] = {

    // Only the first occurrence of funcName is looked at, and only when "(" follows it directly. A
    // one-token argument is stored as it is, and any longer one is stored as "?" and skipped.
    // Positional keys come from the current map size, so named entries count too. Example: f(a,
    // b=2, g(x)) gives 1→a, b→2, 3→?, or 1→a, 2→2, 3→? with numbersOnly.
    val result = collection.mutable.Map[String, String]()

    // Skips one argument while tracking bracket depth. It returns what follows a top-level comma,
    // or an empty list at the top-level ")" or at the end.
    def skipArgument(tokens: List[String]): List[String] = {
      var i: Int = 0
      var list = tokens
      while (list.nonEmpty) {
        list.head match {
          case "," if i == 0 => return list.tail
          case ")" if i == 0 => return List()
          case "(" | "[" | "{" => i += 1
          case ")" | "]" | "}" => i -= 1
          case _ =>
        }
        list = list.tail
      }
      List()
    }

    @tailrec
    def addArguments(tokens: List[String]): Unit = tokens match {
      case Nil         =>
      case ")" :: rest =>

      case x :: ")" :: rest =>
        result += ((result.size + 1).toString -> x)

      case x :: "," :: rest =>
        result += ((result.size + 1).toString -> x)
        addArguments(rest)

      case x :: "=" :: y :: ")" :: rest =>
        if (numbersOnly) result += ((result.size + 1).toString -> y) else result += (x -> y)

      case x :: "=" :: y :: "," :: rest =>
        if (numbersOnly) result += ((result.size + 1).toString -> y) else result += (x -> y)
        addArguments(rest)

      case x :: "=" :: rest =>
        if (numbersOnly) result += ((result.size + 1).toString -> "?") else result += (x -> "?")
        addArguments(skipArgument(rest))

      case _ =>
        result += ((result.size + 1).toString -> "?")
        addArguments(skipArgument(tokens))
    }

    val tokens = getReducedTokenList.map(_._2)

    val idx = tokens.indexOf(funcName)
    if (idx >= 0 && tokens.lift(idx + 1).contains("(")) {
      addArguments(tokens.drop(idx + 2))
      result.toMap
    }
    else Map()
  }

  /**
   * Throws with a 1-based line, the offset and that line's text, or the token's text when
   * getLineText gives "". When throwSyntaxErrors is false it returns null so callers can go on.
   */
  def syntaxError(msg: String, tkn: (Int, String)): Null = if (throwSyntaxErrors) {
    val (line, offset) = getPosition(tkn._1)
    val lineText = getLineText(tkn._1)
    throw new PySyntaxError(msg, line, offset, if (lineText != "") lineText else tkn._2, filename)
  } else null

  private def syntaxError(msg: String, tkn: Token): Unit = syntaxError(msg, (tkn.pos, tkn.text))
}
