/*
 * Tests the Lexer and the Scanner on small sources. The tests compare token texts, suite
 * structure, the Python code produced from repeat and ^ syntax, and syntax errors. The err helper
 * runs one Lexer operation (check by default) and turns a PySyntaxError into
 * "message@line:offset", so error tests can compare a single string.
 */
package dalririx.parsing

import org.junit.Assert._
import org.junit.Test
import org.python.core.{PySyntaxError, PyTuple}

class LexerTest {

  def lexer(src: String) = new Lexer(src, "prog.py")

  /** The first syntax error as "message@line:offset", or "none". */
  def err(src: String, f: Lexer => Any = _.check()): String =
    try { f(lexer(src)); "none" } catch { case e: PySyntaxError =>
      // The error value is (message, (file, line, offset, …)); only the line and offset are kept.
      val v = e.value.asInstanceOf[PyTuple]; val at = v.pyget(1).asInstanceOf[PyTuple]
      s"${v.pyget(0)}@${at.pyget(1)}:${at.pyget(2)}"
    }

  def show(t: Token): String = t match {
    // A suite prints as its statements inside braces, so nesting shows as nested braces.
    case s: SuiteToken => s.statements.map(show).mkString("{", " | ", "}")
    case t => t.text
  }

  @Test def tokenListAndReducedTokenList(): Unit = {
    val src = "x = 1  # one\nif x:\n    y = (2 +\\\n  3)\n"
    val lx = lexer(src)
    // tokenList keeps comments, spaces and line continuations, so joining the texts gives back the
    // source.
    assertEquals(src, lx.tokenList.map(_._2).mkString)
    // The reduced list drops comments, spaces inside a line and the backslash continuation with
    // the newline it joins. It keeps the four spaces of indentation as a token.
    assertEquals(List("x", "=", "1", "\n", "if", "x", ":", "\n", "    ", "y", "=", "(", "2", "+", "3", ")", "\n"),
      lx.getReducedTokenList.map(_._2))
    // The entries are (offset, text) pairs: "x = 1  # one\n" has 13 characters and "if x:\n" has
    // 6, so the "y" after the four spaces is at 23.
    assertEquals((23, "y"), lx.getReducedTokenList(9))
  }

  @Test def checkBracketsPassesNestedBracketsAcrossLines(): Unit =
    assertEquals("none", err("f(a,\n  [b, {c: (1)}])\nx = 2\n", _.checkBrackets()))

  @Test def checkGivesTheProgramsSuite(): Unit = {
    val src = "def f(n):\n    if n > 1: return n\n    elif n: pass\n    else:\n        return 0\nclass A: pass\n" +
      "for i in range(3):\n    while i: i -= 1\ntry:\n    repeat 2:\n        x = f(1); y = 2\nexcept: pass\n"
    // An indented body becomes a nested suite. A one-line body such as "if n > 1: return n" or
    // "class A: pass" is split into a header and a statement at the same level, and "; " splits
    // statements.
    assertEquals("{def f ( n ) : | {if n > 1 : | return n | elif n : | pass | else : | {return 0}} | " +
      "class A : | pass | for i in range ( 3 ) : | {while i : | i -= 1} | try : | {repeat 2 : | {x = f ( 1 ) | y = 2}} | " +
      "except : | pass}", show(lexer(src).check()))
  }

  @Test def transformToPythonCode(): Unit = {
    val src = "repeat 3:\n    repeat n + 1:\n        x = 2 ^ 3 ^^ 1\nrepeat:\n    x ^= 2; x ^^= 1\n"
    val py = "for __i1 in xrange(int(3)):\n    for __i2 in xrange(int(n + 1)):\n        x = 2 %s 3 %s 1\nwhile True:\n    x %s 2; x %s 1\n"
    // Each repeat count becomes a loop over xrange(int(…)), with a counter numbered by nesting
    // depth, and a bare repeat becomes while True. By default ^ and ^^ are left as they are.
    assertEquals(py.format("^", "^^", "^=", "^^="), lexer(src).transformToPythonCode)
    System.setProperty("jython.sagepowerop", "true")
    // With jython.sagepowerop set, ^ becomes ** and ^^ becomes ^. The property is cleared in
    // finally so later tests see the default.
    try assertEquals(py.format("**", "^", "**=", "^="), lexer(src).transformToPythonCode)
    finally System.clearProperty("jython.sagepowerop")
    for (s <- Seq("repeat: 5\n    x\n", "repeat: 5 \n    x\n"))
      // The error is at offset 8 whether or not a space follows the count.
      assertEquals("colon must come at the end@1:8", err(s, _.transformToPythonCode))
  }

  @Test def formattedLinesArray(): Unit = {
    val rows = lexer("s = '''a\nb'''  # c\nprint(s, 1)\n").getFormattedLinesArray
    // Each row holds one source line's tokens, shown as the first three letters of the kind plus
    // the text. The triple-quoted string is split at its newline across two rows.
    assertEquals(List("NAMs WHI  OPE= WHI  STR'''a", "STRb''' WHI   COM# c", "KEYprint OPE( NAMs OPE, WHI  NUM1 OPE)"),
      rows.toList.map(_.map(t => t._1.toString.take(3) + t._2).mkString(" ")))
  }

  @Test def extractFunctionArgList(): Unit = {
    val lx = lexer("x = 1\nsetup(10, 'a', pos=(1, 2), size=3)\ndraw(f(x))\nmove(x + 1, 2)\n")
    // Positional arguments are keyed "1", "2" and so on, and keywords by their name. Any argument
    // that is not a single token, such as the tuple (1, 2), f(x) or x + 1, is given as "?".
    assertEquals(Map("1" -> "10", "2" -> "'a'", "size" -> "3", "pos" -> "?"), lx.extractFunctionArgList("setup", false))
    // With true, keyword arguments are numbered by position as well, so pos becomes "3" and size
    // becomes "4".
    assertEquals(Map("1" -> "10", "2" -> "'a'", "3" -> "?", "4" -> "3"), lx.extractFunctionArgList("setup", true))
    assertEquals(Map("1" -> "?"), lx.extractFunctionArgList("draw", false))
    assertEquals(Map("1" -> "?", "2" -> "2"), lx.extractFunctionArgList("move", false))
    assertEquals(Map(), lx.extractFunctionArgList("jump", false))
    // A name that is never called gives an empty map.
    assertEquals(Map(), lexer("x = jump").extractFunctionArgList("jump", false))
  }

  @Test def structTokenList(): Unit = {
    val st = lexer("x = f(a, [b,\n  c])  # c\ny = 1\n").structTokenList
    // A bracketed group becomes one ListToken whose text is its inner tokens joined by spaces,
    // across the line break. The comment is dropped, and an empty-text token follows the first
    // newline.
    assertEquals(List("x", "=", "f", "( a , [ b , c ] )", "\n", "", "y", "=", "1", "\n"), st.toList.map(_.text))
    assertTrue(st(3).isInstanceOf[ListToken])
    assertEquals("unmatched parenthesis@1:4", err("x = (1,\n  [2]\ny = 3\n", _.structTokenList))
  }

  @Test def syntaxErrorsOfCheckBracketsAndCheck(): Unit = {
    val brackets = Map("a = [1,\n  2)\n" -> "unmatched extra parenthesis@2:3", "f(1,\n  (2)\n" -> "unmatched parenthesis@1:1")
    for ((src, msg) <- brackets) {
      assertEquals(msg, err(src, _.checkBrackets()))
      // With false as the third argument, the same sources pass checkBrackets without an
      // exception.
      new Lexer(src, "prog.py", false).checkBrackets()
    }
    // Indentation errors point at offset 0 of the line, and a missing colon points at the end of
    // the header.
    for ((src, msg) <- Seq(
      "x = 1\n  y = 2\n" -> "unexpected/wrong indentation@2:0",
      "if x:\n    a\n  b\n" -> "unexpected/wrong indentation@3:0",
      "x = 1\nif x\n    y\n" -> "missing colon ':' at the end of line@2:4",
      "x = 1\nif x" -> "missing colon ':' at the end of line@2:4",
      "if x:\n    y\nelse\n    z\n" -> "missing colon ':' after 'else'@3:4",
      "if x:\ny = 1\n" -> "missing indentation@2:0",
      "x = 1\nwhile x:\n" -> "missing statement(s)@2:0",
      "if x\n:\n    y\n" -> "unexpected line break@1:4",
      "x = 1; if x: y\n" -> "compound statements must start a new line@1:7"))
      assertEquals(msg, err(src))
  }

  @Test def scannerRules(): Unit = {
    val src = "s = ur'a\\'b' + b\"x\" + R'''a\n'b'''\nn = 0x1fL + 1.5e-3j + 7L + .5 + 2E10 + 0o17 + 0b101\nx ^^= y ^^ z ^= a **= b // c >>= d\n"
    val tokens = lexer(src).tokenList
    assertEquals(src, tokens.map(_._2).mkString)
    // The longest operator wins, so ^^= is read before ^^ or ^=. String prefixes, triple quotes
    // spanning a newline and every number form each stay one token.
    assertEquals(List("s", "=", "ur'a\\'b'", "+", "b\"x\"", "+", "R'''a\n'b'''", "n", "=", "0x1fL", "+", "1.5e-3j", "+",
      "7L", "+", ".5", "+", "2E10", "+", "0o17", "+", "0b101", "x", "^^=", "y", "^^", "z", "^=", "a", "**=", "b", "//", "c", ">>=", "d"),
      tokens.toList.map(_._2).filter(_.trim.nonEmpty))
    // A literal with 5000 escapes is still one token: s, space, =, space, the string, newline.
    assertEquals(6, lexer("s = '" + "\\n" * 5000 + "'\n").tokenList.length)
    assertEquals("EOL while scanning string literal@2:4", err("x = 1\ny = 'abc\n", _.tokenList))
    assertEquals("EOF while scanning triple-quoted string literal@1:4", err("s = '''abc\n", _.tokenList))
    assertEquals("invalid syntax@1:6", err("x = 1 $ 2\n", _.tokenList))
    val errors = collection.mutable.ListBuffer[(String, (Int, String))]()
    val bad = "y = u'abc\nz = $1\n"
    // Overriding syntaxError collects errors instead of throwing, so scanning goes on past each
    // one.
    val scanned = new Scanner(bad) { override def syntaxError(msg: String, tkn: (Int, String)) = errors += ((msg, tkn)) }.toArray
    assertEquals(bad, scanned.map(_._2).mkString)
    // Offsets count from the start of the source: "y = u'abc\n" is 10 characters, so the $ after
    // "z = " is at 14.
    assertEquals(List(("EOL while scanning string literal", (4, "u'abc")), ("invalid syntax", (14, "$"))), errors.toList)
    assertEquals(List("1", "\n"), scanned.toList.map(_._2).takeRight(2))
  }
}
