/*
 * Token.apply sorts each scanned token's text into a subclass: brackets, newline, semicolon,
 * colon, whitespace carrying its indentation width, conditional or compound keyword, or a plain
 * Token. ListToken and StatementToken group tokens; their text is the members joined by spaces,
 * and their position is the first member's, or -1 when empty. ConditionalKeywordToken extends
 * CompoundKeywordToken, so a match on the compound class also catches if, elif and while.
 */
package dalririx.parsing

/**
 * The structure tokens that the PreParser builds from the scanner's tokens.
 */
class Token(val text: String, val pos: Int) {
  override def toString(): String = text
}

object Token {
  private val conditionalKeywords = Set("if", "elif", "while")
  private val compoundKeywords = Set("else", "for", "def", "class", "try", "except", "finally", "with", "repeat")

  def apply(text: String, pos: Int): Token = text match {
    case "(" | "[" | "{" => new OpenBracketToken(text, pos)
    case ")" | "]" | "}" => new CloseBracketToken(text, pos)
    case "\n" => new NewlineToken(pos)
    case ";" => new SemicolonToken(pos)
    case ":" => new ColonToken(pos)
    // Any token starting with a space or tab is a whitespace run; the fold gives its width, e.g. "
    // \t" gives 1 then 8, and "\t " gives 8 then 9.
    case _ if text.startsWith(" ") || text.startsWith("\t") =>
      // A tab advances the indentation to the next multiple of 8, as in Python.
      new WhitespaceToken(text.foldLeft(0)((w, ch) => if (ch == '\t') (w / 8 + 1) * 8 else w + 1), pos)
    case _ if conditionalKeywords contains text => new ConditionalKeywordToken(text, pos)
    case _ if compoundKeywords contains text => new CompoundKeywordToken(text, pos)
    case _ => new Token(text, pos)
  }

  def unapply(tkn: Token): Option[(String, Int)] = Some((tkn.text, tkn.pos))
}

class OpenBracketToken(text: String, pos: Int) extends Token(text, pos)

class CloseBracketToken(text: String, pos: Int) extends Token(text, pos) {
  /**
   * The pair is joined open-then-close, so "(" with ")" gives "()" and is compatible, while "["
   * with ")" is not.
   */
  def isCompatibleWith(openToken: Token): Boolean = (openToken.text + text) match {
    case "()" | "[]" | "{}" => true
    case _ => false
  }
}

class NewlineToken(pos: Int) extends Token("\n", pos)

/**
 * The text is that many spaces, so a lone tab's text becomes eight spaces.
 */
class WhitespaceToken(val length: Int, pos: Int) extends Token(" " * length, pos)

class SemicolonToken(pos: Int) extends Token(";", pos)

class ColonToken(pos: Int) extends Token(":", pos)

class CompoundKeywordToken(text: String, pos: Int) extends Token(text, pos)

class ConditionalKeywordToken(text: String, pos: Int) extends CompoundKeywordToken(text, pos)

class ListToken(val tokens: Array[Token]) extends Token(tokens.mkString(" "), if (tokens.isEmpty) -1 else tokens.head.pos)

class StatementToken(val tokenList: Array[Token])
  extends Token(tokenList.mkString(" "), if (tokenList.isEmpty) -1 else tokenList.head.pos)

/**
 * A block: its statements are the lines of the block and its nested suites.
 */
class SuiteToken(val statements: Array[StatementToken]) extends StatementToken(statements.map(s => s: Token))
