/*
 * Turns the lexer's (position, text) pairs into a nested token tree in two passes. structTokenList
 * skips empty, null and '#'-prefixed texts and feeds the rest to a TokenStack, which folds each
 * bracketed run into one ListToken while the root level tidies line breaks, semicolons and
 * indentation. scriptToken then cuts that flat array into indented LineItems with LinesArray, and
 * LinesStack nests them into SuiteTokens by indentation. Both results are lazy, and scriptToken
 * forces structTokenList first.
 */
package dalririx.parsing

import scala.collection.mutable.ArrayBuffer

class PreParser(val lexer: Lexer) {
  
  lazy val structTokenList = processList()
  
  protected def processList(): Array[Token] = {
    val stack = new TokenStack
    
    // Empty tokens and comments are not passed on to the parser
    for ((pos, text) <- lexer.tokenList; if text != "" && text != null && !text.startsWith("#")) {
      stack += Token(text, pos)
    }
  
    // Depth above 1 means an open bracket was never closed; preLast is the item just above the
    // root, so the error points at the outermost unclosed bracket, which push stored as that
    // item's first token.
    if (stack.depth > 1) syntaxError("unmatched parenthesis", stack.preLast.head) 
    
    // Only the root item is returned, since every closed bracket has already been folded into it
    // as a ListToken.
    stack.toArray
  }
  
  lazy val scriptToken = processIndentation
    
  protected def processIndentation = {
    val lines = new LinesArray().processTokenList(structTokenList)
    new LinesStack(lines).process
  }
  
  def syntaxError(msg: String, text: String, pos: Int): Unit = lexer.syntaxError(msg, (pos, text))
  
  def syntaxError(msg: String, tkn: Token): Unit = tkn match {case Token(txt, pos) => syntaxError(msg, txt, pos)}
  
  // Groups bracketed tokens into nested list tokens
  private class TokenStack {
    private var stack = List[TokenStackItem](new RootTokenStackItem)
    
    def isEmptyLine = stack.head.last match {
      case t: NewlineToken => true
      case t: WhitespaceToken => true
      case _ => false
    }
    
    /**
     * Brackets change the nesting; every other token goes to the innermost item, whose own +=
     * decides whether it is kept.
     */
    def += (tkn: Token): Unit = tkn match {
      case t: OpenBracketToken => push(t)
      case t: CloseBracketToken => pop(t)
      case _ => stack.head += tkn
    }
    
    def += (tkn: (String, Int)): Unit = this += Token(tkn._1, tkn._2)
    
    def push(tkn: OpenBracketToken): Unit = {
      stack = (new ListTokenStackItem) :: stack
      if (tkn != null) stack.head += tkn
    }
    
    /**
     * The item is closed even when the bracket does not match, so after an error on "(a]" the
     * parent still receives a ListToken of "(" and "a". With only the root on the stack nothing is
     * popped.
     */
    def pop(tkn: CloseBracketToken): Unit = {
      if (stack.length > 1) {
        val hd = stack.head
        if (hd.length > 0 && hd.head.isInstanceOf[OpenBracketToken] && tkn.isCompatibleWith(hd.head))
          hd += tkn
        else
          syntaxError("unmatched parenthesis", tkn.text, tkn.pos)
        
        stack = stack.tail
        // The finished list passes through the parent's +=, so at the root it can gain a
        // zero-width indentation token when it starts a line.
        stack.head += hd.toToken
      } 
      else if (tkn != null) syntaxError("unmatched parenthesis", tkn.text, tkn.pos)
    }
    
    def depth = stack.length
    
    /**
     * Null when only the root is on the stack.
     */
    def preLast = if (stack.length > 1) stack(stack.length - 2) else null
    
    def toArray = stack.last.toArray
  }

  private class TokenStackItem extends ArrayBuffer[Token] {
    def toToken: Token = new ListToken(toArray)
  }
  
  // Top level: collapses repeated line breaks and semicolons, keeps indentation only at line starts
  private class RootTokenStackItem extends TokenStackItem {
    /**
     * Keeps at most one newline in a row, drops a leading newline, drops a semicolon or whitespace
     * right before a newline, and merges repeated semicolons. Whitespace survives only at the very
     * start or after a newline. Any other token that starts a line gets a zero-width
     * WhitespaceToken first, so every line carries an indent.
     */
    override def +=(tkn: Token): this.type = {
      if (tkn != null)
        tkn match {
          case t: NewlineToken => 
            if (length > 0)
              last match {
                case te: NewlineToken => this
                // A whitespace-only line (newline, whitespace, newline) collapses into one
                // newline, since the whitespace is removed and the second newline is then dropped.
                case te: WhitespaceToken => remove(length - 1); this
                case te: SemicolonToken => remove(length - 1); super.+=(tkn)
                case _ => super.+=(tkn)
              } 
            else this
          case t: WhitespaceToken =>
            if (length == 0 || last.isInstanceOf[NewlineToken]) super.+=(tkn)
            else this
          case t: SemicolonToken if length > 0 && last.isInstanceOf[SemicolonToken] => this
          case _ => 
            if (length > 0 && last.isInstanceOf[NewlineToken])
              super.+=(new WhitespaceToken(0, tkn.pos))

            super.+=(tkn)
        }
      else this
    }
  }
  
  // Inside brackets, line breaks and indentation are ignored
  private class ListTokenStackItem extends TokenStackItem {
    /**
     * Inside brackets, newlines and whitespace are dropped, so a bracketed expression may span
     * lines freely.
     */
    override def +=(tkn: Token): this.type = tkn match {
          case null => this
          case ln: NewlineToken => this
          case ws: WhitespaceToken => this
          case _ => super.+=(tkn)
    }
  }

  /**
   * LinesArray builds a LineItem only from a non-empty token run, so head and last are always
   * defined here.
   */
  private class LineItem(val indent: Int, val tokenList: Array[Token], val startPos: Int, val endPos: Int) {
    def getToken = new StatementToken(tokenList)
    
    def getTokenList = {
      val result = ArrayBuffer[StatementToken]()
      var start = 0
      
      if (tokenList.head.isInstanceOf[CompoundKeywordToken])
        // A compound line's statements start after its first colon. Without a colon, start becomes
        // length plus one and no statement is produced.
        start = tokenList.prefixLength(!_.isInstanceOf[ColonToken]) + 1
        
      var i = start
      while (i < tokenList.length) {
        if (tokenList(i).isInstanceOf[SemicolonToken]) {
          result += new StatementToken(tokenList.slice(start, i))
          i += 1
          start = i
        } else i += 1
      }
      
       if (start < tokenList.length)
         result += new StatementToken(tokenList.slice(start, tokenList.length))
       
       result.toArray
    }
    
    def getCompoundHead = {
      // For "if x: a; b" the prefix before the colon has two tokens, so the head is "if x :".
      // getCompoundTail then splits the rest into the statements "a" and "b".
      val len = tokenList.prefixLength(!_.isInstanceOf[ColonToken]) + 1
      new StatementToken(tokenList.take(len))
    }  
    
    def getCompoundTail = {
      if (hasSemicolon) new SuiteToken(getTokenList)
      else {
        val len = tokenList.prefixLength(!_.isInstanceOf[ColonToken]) + 1
        new StatementToken(tokenList.drop(len))
      }
    }
    
    def isCompoundAny = tokenList.head.isInstanceOf[CompoundKeywordToken]
    
    def isCompoundLike = tokenList.last.isInstanceOf[ColonToken]
    
    def isCompoundHead = tokenList.head.isInstanceOf[CompoundKeywordToken] && tokenList.last.isInstanceOf[ColonToken]
    
    def isCompoundStart = tokenList.head.isInstanceOf[CompoundKeywordToken] && tokenList.forall(!_.isInstanceOf[ColonToken])
    
    def isCompoundEnd = !tokenList.head.isInstanceOf[CompoundKeywordToken] && tokenList.last.isInstanceOf[ColonToken]
    
    def isConditional = tokenList.head.isInstanceOf[ConditionalKeywordToken]
    
    /**
     * True when the line starts with a compound keyword and has a colon that is not its last
     * token, i.e. header and body share one line.
     */
    def isCombinedCompound = tokenList.head.isInstanceOf[CompoundKeywordToken] && !tokenList.last.isInstanceOf[ColonToken] && !tokenList.forall(!_.isInstanceOf[ColonToken])
    
    def hasSemicolon = !tokenList.forall(!_.isInstanceOf[SemicolonToken])
     
    def length = tokenList.length
    
    def first = tokenList.head
    
    def last = tokenList.last
    
    override def toString() = "[%d] ".format(indent) + tokenList.mkString(";;")
  }
  
  // Splits the token stream into lines with their indentation
  private class LinesArray extends ArrayBuffer[LineItem] {
    /**
     * -1 means no indentation token was seen for the current line; curIndent is that token's
     * length, or 0 without one.
     */
    var startPos = -1
    var curIndent = 0
        
    var current = ArrayBuffer[Token]()
        
    def += (tkn: Token): Unit = tkn match {
      case nl: NewlineToken => 
        if (!current.isEmpty) {
          // Without a leading whitespace token, the line is taken to start at its first token.
          if (startPos == -1) startPos = current.head.pos
          super.+=(new LineItem(curIndent, current.toArray, startPos, tkn.pos))
          startPos = -1
          curIndent = 0
          current.clear
        }
      case ws: WhitespaceToken => 
        startPos = ws.pos
        curIndent = ws.length
      case _ => current += tkn  
    }
    
    def processTokenList(tokenList: Array[Token]) = {
      tokenList.foreach(this += _)
      // This final newline flushes the last line, whose endPos is then the source's end.
      this += new NewlineToken(lexer.source.length)
      this.toArray
    }
  }
  
  private class LinesStackItem(val indent: Int) {
    val statementList = ArrayBuffer[StatementToken]()
    
    def += (tkn: StatementToken): Unit = statementList += tkn
    
    def getToken = new SuiteToken(statementList.toArray)
  }
  
  // Builds nested suites from the indentation of the lines
  private class LinesStack(val lines: Array[LineItem]) {
    /**
     * The bottom item has indent 0 and is never popped, so it collects the top-level statements.
     */
    private var stack = List[LinesStackItem](new LinesStackItem(0))
    private var current = ArrayBuffer[Token]()
    
    private def append(stmt: StatementToken) = stack.head += stmt
    
    def curIndent = stack.head.indent
    
    private def writeCurrent = {
      if (!current.isEmpty) {
        stack.head += new StatementToken(current.toArray)
        current.clear
      }
    }
    
    private def push(indentation: Int): Unit = {
      stack = (new LinesStackItem(indentation)) :: stack
    }
    
    /**
     * Each suite deeper than the target indentation becomes a single entry in the item below it,
     * innermost first.
     */
    private def pop(indentation: Int): Unit = {
      while (curIndent > indentation && stack.length > 1) {
        val suite = stack.head.getToken
        stack = stack.tail
        stack.head += suite
      }  
    }
    
    /**
     * Indent of a line minus that of the line before it; for the first line it is its own indent,
     * and beyond the last line it is 0. For indents 0 and 4, index 1 gives 4.
     */
    def getIndentDelta(index: Int) = {
      if (index > 0 && index < lines.length) {
        lines(index).indent - lines(index - 1).indent
      } else if (index == 0 && !lines.isEmpty)
        lines(0).indent
      else 0
    }
    
    def process: SuiteToken = {
      var i = 0
      
      while (i < lines.length) {
        val item = lines(i)
        val indent = item.indent
        
        // With open levels 0 and 4, a line at 2 closes the 4-level, and the check below then
        // reports it because 2 is not 0.
        if (indent < curIndent) pop(indent)
        
        if (indent != curIndent) syntaxError("unexpected/wrong indentation", "", item.startPos)
        
        if (item.isCompoundAny) {
          if (item.isCombinedCompound) {
            append(item.getCompoundHead)
            append(item.getCompoundTail)
          } else {
            append(item.getToken)
            
            // A compound header without a colon may be continued by a following non-keyword line
            // ending in a colon; that line is taken into the header and i moves past it, so the
            // indentation check below looks at the line after it.
            if (item.isCompoundStart) {
              if (i + 1 < lines.length && lines(i+1).isCompoundEnd) {
                i += 1
                append(lines(i).getToken)
                syntaxError("unexpected line break", "", item.endPos)
              } 
              else if (item.first.text != "else")
                syntaxError("missing colon ':' at the end of line", "", item.endPos)
              else syntaxError("missing colon ':' after 'else'", "", item.first.pos + 4)
            }
            
            // A separate-line header needs a more indented next line, whose indent opens the new
            // suite.
            if (getIndentDelta(i+1) <= 0) {
              if (i + 1 < lines.length) syntaxError("missing indentation", "", lines(i + 1).startPos)
              else syntaxError("missing statement(s)", "", lines(i).startPos)
            }
            else push(lines(i+1).indent)
          }
        } else if (item.isCompoundLike) {
          append(item.getToken)
          // A non-keyword line ending in a colon opens a suite only when the next line is indented
          // deeper, and reports nothing otherwise.
          if (getIndentDelta(i+1) > 0) push(lines(i+1).indent)
        }
        else if (item.hasSemicolon)
          item.getTokenList.foreach {tkn => 
            // The error is reported, and the statement is still appended.
            if (tkn.tokenList.head.isInstanceOf[CompoundKeywordToken]) syntaxError("compound statements must start a new line", tkn)
            append(tkn)
          }
        else 
          append(item.getToken)
                     
        i += 1
      }
      
      // Closing every level down to 0 leaves only the root, whose suite is the whole script.
      pop(0)
      
      stack.head.getToken
    }
  }
}
