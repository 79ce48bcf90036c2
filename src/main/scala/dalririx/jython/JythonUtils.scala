/*
 * Supplies the Java-side functions that Python programs in the embedded Jython interpreter see as
 * builtins: input dialogs that turn typed text into Python numbers, lists or strings, message and
 * yes/no dialogs, color construction, sequence helpers, tone playback, debug-view filtering,
 * slider parameters and path lookup. initializeBuiltins wraps each listed method name as a
 * PyJavaMethod on this object and stores it in the system builtins map. Python calls therefore
 * arrive here with PyObject arguments, and keyword calls arrive as one value array plus a key
 * array naming its trailing values. Cancelling a dialog aborts the program with a RuntimeException
 * unless the quit flag is false. The dialog-burst counter and the exit-function list are mutable
 * state kept in this object.
 */
package dalririx.jython

import java.io.File
import java.awt.Dimension
import java.math.BigInteger
import javax.swing.border.EmptyBorder
import dalririx.utils.{WordList, Sounds, SysInfo, ParameterSlide, Animator, Colors}
import scala.swing._
import scala.swing.event.ButtonClicked
import scala.swing.Dialog.{showMessage, showConfirmation, showInput}
import org.python.core._
import dalririx.core.{Preferences, DalriRix}
import dalririx.gui.UITexts
import dalririx.gui.debugger.DebugViewPanel

object JythonUtils {

  /**
   * Returns the names as Python code sees them: an alias entry is cut at its '=', so
   * "JEM_exit=exitApplication" yields "JEM_exit", while plain entries pass through unchanged.
   */
  def getBuiltinsList = (_common_builtins ++ _additional_builtins)
                          .map(name => if (name.contains("=")) name.takeWhile(_ != '=') else name)
  
  /**
   * Must run before Python code uses these names. The builtins map is fetched, extended in place
   * and then set back on the system state, so every entry added below becomes visible together.
   */
  def initializeBuiltins = {
    val builtins = Py.getSystemState.getBuiltins.asInstanceOf[PyStringMap]
    
    // Registers a Python name bound to a method of this object; an empty methodname means the
    // Python name and the Scala method name are the same. Besides the builtins map, the name goes
    // into two name registries, which other code consults to tell builtins apart from user names.
    def setFunction(name: String, methodname: String = "") = {
      val target = if (methodname != "") methodname else name
      if (target != "") {
        // PyJavaMethod dispatches by method name on this object, so every overload of that name
        // (e.g. all makeColor variants) is reachable through the one builtin.
        val method = new PyJavaMethod(JythonUtils, target)
        builtins.__setitem__(new PyString(name), method)
        dalririx.jyutils.names.PyToken.builtins += name
        JythonNameTree.builtinNames += name
      }
    } 
    
    // An entry "alias=method" binds the part before '=' to the method after it:
    // "TJ_hideConstsFromDebugView=hideConstsFromDebugView" binds the TJ_ name to
    // hideConstsFromDebugView.
    def setItem(item: String) = 
      if (item.contains("="))
        setFunction(item.takeWhile(_ != '='), item.dropWhile(_ != '=').drop(1))
      else
        setFunction(item)
    
    _common_builtins.foreach(setItem(_))
    _additional_builtins.foreach(setItem(_))
    
    // NaN is added as a plain float value rather than a function, so it skips setFunction and is
    // not recorded in the name registries.
    builtins.__setitem__(new PyString("NaN"), Py.newFloat(Double.NaN))

    Py.getSystemState.setBuiltins(builtins)
  }
  
  /**
   * Entries here are registered in both application modes; an entry with no '=' must match a
   * public method name of this object exactly.
   */
  private val _common_builtins = Array("input", "raw_input", "inputFloat", "inputInt", "inputString", "inputText", 
    "msgDlg", "askYesNo", "makeColor", "getProgramCounter", "clrScr", "getMainFileName", 
    "registerStopFunction", "removeStopFunction", "findFile", "registerExitFunction", 
    "removeExitFunction", "hideFromDebugView", "getDalriRixPath")
    
  /**
   * Chosen once, when this object is first initialized, from the "app.name" preference: under
   * "JEM" only prefixed aliases are exposed, otherwise the plain teaching helpers such as head,
   * tail and playTone.
   */
  private val _additional_builtins = {
    if (Preferences("app.name") == "JEM") 
      Array("JEM_getMainFilePath=getMainFilePath",
            "JEM_showMainWindow=showMainWindow",
            "JEM_hideMainWindow=hideMainWindow",
            "JEM_hideConstsFromDebugView=hideConstsFromDebugView",
            "JEM_exit=exitApplication",
            "JEM_getThreads=getThreads")
    else
       Array("getMainFilePath", "playTone", "startTone", "makeObject", "head", "tail", "indices", 
           "upper", "lower", "join", "TJ_hideConstsFromDebugView=hideConstsFromDebugView",
           "exposeParameter", "getThreads", "getWordsFromMask")
  }

  // On Windows, paths like "/C:/..." lose their leading slash when Python paths are used
  private def pathJavaToPy(s: String): PyString =
    // Example: "/C:/work/" passes all tests (leading slash, Windows, longer than three characters,
    // ':' at index 2) and becomes "C:/work/". "/home/x/" on any system, or any path when
    // usePythonPaths is false, is returned unchanged.
    if (usePythonPaths && s.startsWith("/") && SysInfo.osType == "windows" && s.length > 3 && s(2) == ':')
      Py.newString(s.drop(1))
    else
      Py.newString(s)

  /**
   * Lazy, so the preference and interpreter version are read on first path conversion and then
   * fixed. An explicit "pythonpaths" preference wins; without it, conversion is off only when the
   * interpreter version starts with "2.7b".
   */
  private lazy val usePythonPaths: Boolean =
    if (Preferences.isDefined("pythonpaths"))
      Preferences.isTrue("pythonpaths")
    else
      !JythonInterpreter.majorVersion.startsWith("2.7b")

  /**
   * Returns the typed text unchanged as a Python string, or None when the dialog is cancelled and
   * quit is off; with quit on, cancelling throws instead.
   */
  def raw_input(argValues: Array[PyObject], argKeys: Array[String]): PyObject = 
    showInputDialog("raw_input", argValues, argKeys) match {
      case None => Py.None
      case Some(s) => new PyString(s)
    }

  /**
   * Unlike raw_input, the text is either evaluated as a Python expression in the running
   * interpreter (when the "jython.evalinput" preference is true) or converted by convertInput into
   * a number, number list or string.
   */
  def input(argValues: Array[PyObject], argKeys: Array[String]): PyObject =
    showInputDialog("input", argValues, argKeys) match {
      case None => Py.None
      case Some(s) => 
        if (Preferences.isTrue("jython.evalinput|false"))
          JythonInterpreter.runningInterpreter.interpreter.eval(new PyString(s))
        else 
          convertInput(s)
    }

  def inputFloat(argValues: Array[PyObject], argKeys: Array[String]): PyObject = {
    val (prompt, initValue, quit) = _parseInputArgs("inputFloat", argValues, argKeys)
    
    // An empty prompt (none given, or given as "") is replaced by the localized default float
    // prompt.
    if (prompt == "") 
      _inputFloat(UITexts("input.floatprompt|"), initValue, "", quit)
    else
      _inputFloat(prompt, initValue, "", quit)
  }

  /**
   * Repeats until parsing succeeds or the dialog is cancelled, by recursing with an error message.
   * The recursion passes the original prompt, not the HTML one, so error text never nests; after
   * the first failure errorMsg stays set and is reused on each retry.
   */
  private def _inputFloat(prompt: String, initValue: String, errorMsg: String, quit: Boolean): PyObject = {
    val _prompt = if (errorMsg == "") prompt else createInvalidInputMsg(errorMsg, prompt)
    showInputDialog(_prompt, initValue, quit) match {
      case None => Py.None
      case Some(input) =>
        // Exceptions are ignored and the dialog is shown again.
        tryStrToPyFloat(input.filter(_ != ' ')) match {
          case Some(v) => v
          case None => 
            val msg = if (errorMsg != "") errorMsg 
                      else UITexts("input.nofloaterror|This is not a valid number!")
            _inputFloat(prompt, initValue, msg, quit)
        }
    }
  }

  /**
   * Same flow as inputFloat, but the value must parse as an integer; see _inputInt for the retry
   * loop.
   */
  def inputInt(argValues: Array[PyObject], argKeys: Array[String]): PyObject = {
    val (prompt, initValue, quit) = _parseInputArgs("inputInt", argValues, argKeys)
      
    if (prompt == "") 
      _inputInt(UITexts("input.intprompt|"), initValue, "", quit)
    else 
      _inputInt(prompt, initValue, "", quit)
  }

  /**
   * Identical retry scheme to _inputFloat; only the parser and the localized error text differ.
   * Values beyond the Int range are still accepted, as a Python long.
   */
  private def _inputInt(prompt: String, initValue: String, errorMsg: String, quit: Boolean): PyObject = {
    val _prompt = if (errorMsg == "") prompt else createInvalidInputMsg(errorMsg, prompt)
    showInputDialog(_prompt, initValue, quit) match {
      case None => Py.None
      case Some(input) =>
        // Exceptions are ignored and the dialog is shown again.
        tryStrToPyInt(input.filter(_ != ' ')) match {
          case Some(v) => v
          case None => 
            val msg = if (errorMsg != "") errorMsg 
                      else UITexts("input.nointerror|This is not a valid integer!")
            _inputInt(prompt, initValue, msg, quit)
        }
    }
  }

  /**
   * Returns the text as a Python string with no conversion, matching raw_input; only the name used
   * in TypeError messages differs.
   */
  def inputString(argValues: Array[PyObject], argKeys: Array[String]): PyObject = {
    showInputDialog("inputString", argValues, argKeys) match {
      case None => Py.None
      case Some(s) => new PyString(s)
    }
  }

  /**
   * Tries the whole text as one number first, then as a comma-separated number list, and only then
   * keeps it as text. Examples: "42" gives an int, "3, 4.5" gives [3, 4.5], "1,a" and "hello" stay
   * strings.
   */
  protected def convertInput(inputString: String): PyObject = 
    tryStrToPyNum(inputString) match {
        case Some(num) => num
        case None => tryStrToNumList(inputString) match {
          case Some(numList) => numList
          case None => new PyString(inputString)
        }
      }
  
  /**
   * Builds an HTML message so the Swing dialog shows the error in red italics above the prompt;
   * the prompt is escaped so characters like '<' are shown, not parsed as markup.
   */
  private def createInvalidInputMsg(errorMsg: String, prompt: String): String =
    "<html><head><style> i { color: red; }</style><body><p><i>" + errorMsg +
      "</i></p><p>" + plainToHtml(prompt) + "</p></body></html>"

  /**
   * Removes the first and last character; used to undo the single-space padding added in
   * plainToHtml.
   */
  private def stripStr(s: String): String = s.drop(1).take(s.length - 2)

  // The text is padded with spaces so that leading and trailing characters survive the splits
  private def plainToHtml(text: String): String =
    // Java's split drops trailing empty strings, so "a&" split on '&' would come back as just "a"
    // and the ampersand would vanish. The temporary spaces keep every piece non-empty, and
    // stripStr removes them again before the spaces become &nbsp;.
    stripStr((" " + text + " ")
        .split('&').mkString("&amp;")
        .split('<').mkString("&lt;")
        .split('>').mkString("&gt;")
      ).split(' ').mkString("&nbsp;")

  /**
   * showInput yields None when the user cancels or closes the dialog; with quit set, that aborts
   * the running program instead of returning None.
   */
  private def showInputDialog(prompt: String, initValue: String, quit: Boolean = true): Option[String] = {
    val result = showInput(message = prompt, initial = initValue)
    if (result.isEmpty && quit)
      throw new RuntimeException("Program aborted.")
    else
      result
  }
  
  /**
   * Adapter for the builtins called with raw Python arguments: name is used only in TypeError
   * messages, the parsed prompt, initial text and quit flag go to the dialog.
   */
  private def showInputDialog(name: String, argValues: Array[PyObject], argKeys: Array[String]): Option[String] = {
    val (prompt, initValue, quit) = _parseInputArgs(name, argValues, argKeys)
    showInputDialog(prompt, initValue, quit)
  }
  
  /**
   * Jython places keyword values after the positional ones, so argValues ends with argKeys.size
   * keyword values and keylessArgsCount is the positional count. Example: input("Age?", init=5)
   * gives argValues ["Age?", 5], argKeys ["init"], count 1, so key 0 reads argValues(1). Returns
   * (prompt, initValue, quit) with empty strings for absent values.
   */
  private def _parseInputArgs(name: String, argValues: Array[PyObject], argKeys: Array[String]): (String, String, Boolean) = {   
    val keylessArgsCount = argValues.size - argKeys.size
    // Special case for exactly two positional arguments where the second is a bool: it is taken as
    // the quit flag, e.g. inputInt("n?", False). Any other two-positional call falls to the
    // TypeError below.
    if (argValues.size == 2 && argKeys.size == 0 && argValues(1).isInstanceOf[PyBoolean]) {
      (argValues(0).toString(), "", argValues(1).asInstanceOf[PyBoolean].getBooleanValue())
    } else {
      if (keylessArgsCount > 1)
        throw Py.TypeError("%s() takes exactly 1 argument (%d given)".
          format(name, argValues.size))
    
      var prompt = if (keylessArgsCount == 1) argValues(0).toString() else null
      var initValue: String = null
      // The default quit flag comes from preferences, so without a quit keyword cancelling follows
      // the global setting.
      var quit = Preferences.isTrue("jython.quitoncancel|true") 
      // Tracks whether quit was given, because quit always starts as a non-null Boolean and cannot
      // be checked for duplicates the way prompt and initValue are.
      var hasQuit = false
    
      for (i <- 0 until argKeys.size) {
        val key = argKeys(i)
        val value = argValues(i + keylessArgsCount)
        // Keywords are matched case-insensitively, and each slot accepts aliases, e.g. message=
        // for the prompt and default= for the initial value.
        key.toLowerCase() match {
          case "prompt" | "message" => 
            // A prompt given positionally and again as prompt= or message= counts as a duplicate,
            // as in Python.
            if (prompt != null)
              throw Py.TypeError("%s() got multiple values for keyword argument '%s'".
                format(name, key))
            prompt = value.toString()
          case "quit" =>
            if (!value.isInstanceOf[PyBoolean]) throw Py.TypeError("a boolean is required")
            if (hasQuit) throw Py.TypeError("%s() got multiple values for keyword argument '%s'".
                format(name, key))
            quit = value.asInstanceOf[PyBoolean].getBooleanValue()
            hasQuit = true
          case "init" | "default" | "initvalue" =>
            if (initValue != null)
              throw Py.TypeError("%s() got multiple values for keyword argument '%s'".
                format(name, key))
            initValue = value.toString()
          case _ => println("Unexpected argument"); throw Py.TypeError("%s() got an unexpected keyword argument '%s'".
                format(name, key))
         } 
      }
    
      // null served only as the "not yet given" marker; callers always receive strings.
      if (prompt == null) prompt = ""
      if (initValue == null) initValue = ""
    
      (prompt, initValue, quit)
    }
  }
  
  /**
   * Tries a 32-bit Int first and falls back to BigInteger, so "2147483648" becomes a Python long.
   * Any failure of both gives None.
   */
  private def tryStrToPyInt(str: String): Option[PyObject] = {
    try {
      Some(new PyInteger(str.toInt))
    } 
    catch {
       case ex: Throwable => 
       try {
           Some(new PyLong(new BigInteger(str)))
       }
       catch {
         case ex: Throwable => None
       }
    }
  }  
  
  /**
   * Parsing follows Java's double syntax, so "1e3" gives 1000.0; text that is not a number gives
   * None.
   */
  private def tryStrToPyFloat(str: String): Option[PyObject] = {
    try {
      Some(new PyFloat(str.toDouble))
    } 
    catch {
       case ex: Throwable => None
    }
  }  
  
  /**
   * Spaces are removed, then int, long and float are tried in that order, so "12" stays an int,
   * "12.0" becomes a float and an empty string gives None.
   */
  private def tryStrToPyNum(str: String): Option[PyObject] = {
    val str_ = str.filter(_ != ' ')
    try {
      Some(new PyInteger(str_.toInt))
    } 
    catch {
       case ex: Throwable => 
       try {
           Some(new PyLong(new BigInteger(str_)))
       }
       catch {
         case ex: Throwable => try {
           Some(new PyFloat(str_.toDouble))
         } 
         catch {
           case ex: Throwable => None
         }
       }
    }
  }  
  
  /**
   * Each comma-separated piece must be a number or the whole result is None. Example: "1, 2.5"
   * gives [1, 2.5]; "1,,2" has an empty piece, which fails tryStrToPyNum, so the input stays a
   * string. Text without a comma never becomes a list.
   */
  private def tryStrToNumList(str: String): Option[PyObject] = {     
    if (str.contains(',')) {
      val nums = str.filter(_ != ' ').split(',')
        .map(numStr => tryStrToPyNum(numStr)) 
      
      nums.forall(_.isDefined) match {
        case true => Some(new PyList(nums.map(_.get)))
        case false => None 
      }     
    } else None
  }

  /**
   * With no prompt the label is left out of the dialog.
   */
  def inputText(): PyObject = inputText (null)

  /**
   * The quit flag defaults to the "jython.quitoncancel" preference, as in the other input
   * functions.
   */
  def inputText(prompt: String): PyObject = 
    inputText(prompt, Preferences.isTrue("jython.quitoncancel|true"))
  
  /**
   * Shows a modal multi-line editor owned by the main window and returns its text as a Python
   * string. Because the dialog is modal, setting it visible blocks until a button hides it, so
   * result is read only after the user has chosen.
   */
  def inputText(prompt: String, quit: Boolean): PyObject = {
    // Becomes true only through the OK button; closing the window or pressing Cancel leaves it
    // false, which leads to abort or None.
    var result = false

    val textArea = new TextArea
    
    val form = new Dialog(DalriRix.mainWindow) {
      val okButton = new Button("OK")
      val cancelButton = new Button("Cancel")

      title = "Input text ..."
      modal = true
      contents = new BoxPanel(Orientation.Vertical) {
        border = new EmptyBorder(4, 4, 4, 4)
        // The label and its spacing strut are added only for a non-empty prompt, so an absent
        // prompt leaves no gap above the text area.
        if (prompt != null && prompt != "") {
          contents += new Label(prompt)  {
            xLayoutAlignment = 0
          }
          contents += (Swing.VStrut(4))
        }
        contents += new ScrollPane(textArea) {
          xLayoutAlignment = 0
          minimumSize = new Dimension(320, 200)
          preferredSize = new Dimension(320, 200)
        }
        contents += (Swing.VStrut(4))
        contents += new BoxPanel(Orientation.Horizontal) {
          xLayoutAlignment = 0
          contents += (Swing.HGlue, okButton, cancelButton)
        }
      }
      listenTo(okButton, cancelButton)
      reactions += {
        case ButtonClicked(source) =>
          // Both buttons hide the dialog, which ends the blocking visible = true call; only OK
          // marks the input as accepted.
          if (source == okButton) result = true
          visible = false
      }
    }

    form.centerOnScreen()  
    form.visible = true
      
    if (result) Py.newString(textArea.text) 
    else if (quit) throw new RuntimeException("Program aborted.")
    else Py.None
  }

  /**
   * The quit flag defaults to the "jython.quitoncancel" preference.
   */
  def askYesNo(prompt: String): PyObject = 
    askYesNo(prompt, Preferences.isTrue("jython.quitoncancel|true"))
  
  /**
   * Yes and No map to Python True and False; any other result, such as closing the dialog, aborts
   * when quit is set and otherwise returns None.
   */
  def askYesNo(prompt: String, quit: Boolean): PyObject =
    showConfirmation(message = prompt, 
      optionType = Dialog.Options.YesNo) match {
        case Dialog.Result.Yes => Py.True
        case Dialog.Result.No => Py.False
        case _ => if (quit) throw new RuntimeException("Program aborted.") else Py.None
      }
  
  /**
   * Message dialog.
   * If three or more message dialogs follow each other within 1.5 seconds each, 
   * a cancel-button will be added.
   */
  def msgDlg(args: Array[PyObject], keywords: Array[String]): Unit = {
    // Without keywords all arguments form the message and the localized default title is used.
    if (keywords.size == 0) 
      _msgDlg(args, UITexts("msgdlg.title|Message"))
    else if (keywords.size == 1 && keywords(0) == "title") 
      // With only the title keyword, the last value in args is the title (keyword values come
      // last) and the rest form the message.
      _msgDlg(args.take(args.size - 1), args(args.size - 1).toString)
    else 
      // Reached only with keywords other than a single title, so any other keyword raises a
      // TypeError and no dialog is shown.
      for (keyword <- keywords) {
        if (keyword != "title")
          throw Py.TypeError("msgDlg() got an unexpected keyword argument '" + keyword + "'")
      }
  }
  
  private def _msgDlg(args: Array[PyObject], title: String): Unit = {   
    // null entries are skipped and the rest are joined with single spaces, like Python's print of
    // several values.
    val outputList = for (arg <- args if arg != null) yield arg.toString()
    val curTime = System.currentTimeMillis
    
    // The gap is measured from the start of the previous call, so the time that dialog stayed open
    // counts too. Example: calls at 0 s, 1.0 s and 2.0 s give counts 1, 2, 3, so the third dialog
    // gets a Cancel button; a call after a gap over 1.5 s resets the count to 1.
    val needsCancel = if (curTime - msgDlg_lastMsgTime <= 1500) {
       msgDlg_dlgCount += 1
       msgDlg_dlgCount >= 3
    }
    else {
      msgDlg_dlgCount = 1
      false
    }
    
    // Updated before the dialog is shown, so the next call measures from the moment this one
    // started.
    msgDlg_lastMsgTime = curTime
    
    if (!needsCancel)
      showMessage(message = outputList.mkString(" "),
        title = title, messageType = Dialog.Message.Plain)
    else if (showConfirmation(message = outputList.mkString(" "),
        title = title, optionType = Dialog.Options.OkCancel, 
        messageType = Dialog.Message.Plain) != Dialog.Result.Ok)
      // Cancelling or closing the OK/Cancel dialog aborts the running program, giving a way out of
      // a message loop.
      throw new RuntimeException("Program aborted.")
  }
  /**
   * Shared burst state for _msgDlg; both start at zero, so the first call always falls in the
   * reset branch.
   */
  private var msgDlg_dlgCount = 0
  private var msgDlg_lastMsgTime = 0L  
  
  /**
   * Returns the first element of a list or tuple, or the first character of a string as a
   * one-character string. Empty sequences raise an IndexError-style PyException, and other types a
   * TypeError-style one.
   */
  def head(arg: PyObject): PyObject = 
    arg match {
      case list: PyList => 
        if (list.__len__() > 0) list.pyget(0) 
        else throw new PyException(new PyString("IndexError: list is empty"))
      case tuple: PyTuple => 
        if (tuple.__len__() > 0) tuple.pyget(0) 
        else throw new PyException(new PyString("IndexError: tuple is empty"))
      case string: PyString =>
        if (string.__len__() > 0) new PyString(string.toString()(0)) 
        else throw new PyException(new PyString("IndexError: string is empty"))
      case _ => throw new PyException(new PyString("TypeError: head(): 1st argument must be a list"))
    }
  
  /**
   * Returns everything after the first element. Lists and tuples are sliced from index 1, strings
   * lose their first character, and empty input raises like head.
   */
  def tail(arg: PyObject): PyObject = 
    arg match {
      case list: PyList => 
        if (list.__len__() > 0) list.__getslice__(Py.newInteger(1), Py.None) 
        else throw new PyException(new PyString("IndexError: list is empty"))
      case tuple: PyTuple => 
        if (tuple.__len__() > 0) {
          val secItem = if (tuple.__len__() > 1) tuple.pyget(1) else null
          // A two-element tuple whose second item is a tuple returns that item itself: tail((1,
          // (2, 3))) gives (2, 3) rather than ((2, 3),), so nested pairs can be walked like linked
          // lists.
          if (tuple.__len__() == 2 && secItem.isInstanceOf[PyTuple])
            secItem 
          else tuple.__getslice__(Py.newInteger(1), Py.None)
        }
        else throw new PyException(new PyString("IndexError: tuple is empty"))
      case string: PyString =>
        if (string.__len__() > 0) new PyString(string.toString().drop(1)) 
        else throw new PyException(new PyString("IndexError: string is empty"))
      case _ => throw new PyException(new PyString("TypeError: tail(): 1st argument must be a list"))
    }
  
    // Returns an xrange over 0 until the sequence length, for index loops; non-sequences raise a
    // TypeError-style PyException.
    def indices(obj: PyObject): PyObject = 
    obj match {
      case sequence: PySequence => 
        new PyXRange(sequence.__len__()) 
      case _ => 
        throw new PyException(new PyString("TypeError: sequence(): 1st argument must be a sequence"))
    }

  /**
   * With two sequences the range stops at the shorter length: lists of 3 and 5 items give indices
   * 0, 1, 2. A non-sequence first argument reports first, before the second is checked.
   */
  def indices(obj1: PyObject, obj2: PyObject): PyObject = 
    (obj1, obj2) match {
      case (sequence1: PySequence, sequence2: PySequence) => 
        new PyXRange(math.min(sequence1.__len__(), sequence2.__len__()))
      case (sequence1: PySequence, _) => 
        throw new PyException(new PyString("TypeError: sequence(): 2st argument must be a sequence"))
      case _ => 
        throw new PyException(new PyString("TypeError: sequence(): 1st argument must be a sequence"))
    }
  
  /**
   * Python-style lower-casing of a Python string, exposed as a plain function.
   */
  def lower(s: PyString): PyString = Py.newString(s.lower)
  
  def upper(s: PyString): PyString = Py.newString(s.upper)
  
  /**
   * Joins with an empty separator: join(["a", "b"]) gives "ab".
   */
  def join(obj: PyObject): PyString = join(obj, Py.newString(""))
  
  def join(arg1: PyObject, arg2: PyObject): PyString =
    (arg1, arg2) match {
      // Lists and tuples are joined element by element, with non-strings converted via toString,
      // so join([1, 2], "-") gives "1-2". Strings use asString so their raw text is used.
      case (list: PySequenceList, sep: PyString) =>        
          Py.newString(
             list.getArray.map({
               case python_string: PyString => python_string.asString()
               case jython_obj: PyObject => jython_obj.toString()
             }).mkString(sep.asString())
          )
      // Other sequences, such as strings, are passed to the separator's own join.
      case (sequence: PySequence, sep: PyString) => sep.join(sequence)
      case (sequence1: PySequence, _) => 
        throw new PyException(new PyString("TypeError: sequence(): 2st argument must be a string"))
      case _ => 
        throw new PyException(new PyString("TypeError: sequence(): 1st argument must be a sequence"))
    }

  /**
   * Clears the output stream of the running interpreter.
   */
  def clrScr: Unit = JythonInterpreter.runningInterpreter.outputStream.clear

  /**
   * Returns the interpreter's run counter as a Python int.
   */
  def getProgramCounter: PyInteger = new PyInteger(JythonInterpreter.runCounter)
  
  /**
   * Stop functions are kept by the interpreter; these two only forward to it.
   */
  def registerStopFunction(sf: PyObject): Unit = JythonInterpreter.addStopFunction(sf)
  def removeStopFunction(sf: PyObject): Unit = JythonInterpreter.removeStopFunction(sf)
  
  /**
   * Only callable objects are stored; None or non-callables are silently ignored. New entries go
   * to the front, so executeExitFunctions calls the most recently registered one first.
   */
  def registerExitFunction(sf: PyObject) = {
    if (sf != null && sf != Py.None && sf.isCallable())
      _exitFunctions = sf :: _exitFunctions
  }
  
  /**
   * Removes every entry equal to sf, so a function registered twice is removed completely by one
   * call.
   */
  def removeExitFunction(sf: PyObject) = {
    if (sf != null && sf != Py.None && _exitFunctions.contains(sf))
      _exitFunctions = _exitFunctions.filter(_ != sf)
  }

  /**
   * Calls each exit function with no arguments, newest first; an exception in one is swallowed so
   * the remaining functions still run.
   */
  def executeExitFunctions(): Unit =
      _exitFunctions.foreach { f =>
          try f.__call__()
          catch { case ex: Throwable => }
      }
    
  /**
   * Shared list read by executeExitFunctions.
   */
  private var _exitFunctions = List[PyObject]()

  /**
   * Returns the running interpreter's main file name.
   */
  def getMainFileName: String = JythonInterpreter.runningInterpreter.mainfile
  
  def getMainFilePath: PyString = {   
    // Keeps everything up to and including the last separator, preferring backslashes when any are
    // present. Example: "C:\work\game.py" gives "C:\work\"; a name without any separator gives "".
    def extractPath(filename: String) =
      if (filename.contains("\\"))
        filename.take(filename.lastIndexOf("\\") + 1)
      else if (filename.contains("/"))
        filename.take(filename.lastIndexOf("/") + 1)
      else ""    
    pathJavaToPy(extractPath(getMainFileName))
  }
  
  /**
   * With no argument the match below treats the empty name as "home".
   */
  def getDalriRixPath(): PyObject = getDalriRixPath("")

  /**
   * Reserved names select fixed locations: home for the jar directory, main for the main file's
   * directory, lib and sprites for subfolders of the jar directory. Any other name is searched for
   * as a file.
   */
  def getDalriRixPath(file: String): PyObject = 
    file.toLowerCase match {
      case null | "" | "home" | "~" => 
        pathJavaToPy(SysInfo.jarPathN)
      case "main" | "mainfile" | "current" | "." =>
        getMainFilePath
      case "lib" => 
        pathJavaToPy(SysInfo.jarPathN + "Lib/")
      case "sprites" => 
        pathJavaToPy(SysInfo.jarPathN + "Sprites/")
      case _ =>
        def fileExists(name: String) = (new java.io.File(name)).exists
        val mainFilePath = getMainFilePath.asString
        val jarPath = SysInfo.jarPathN
        // Search order: main file directory, its Lib/ and lib/ subfolders, then the jar's Lib/
        // folder and the jar directory. Empty base paths are skipped so a bare relative name is
        // never tried.
        val possible_paths = 
          (if (mainFilePath != "") Seq(mainFilePath + file, 
                                        mainFilePath + "Lib/" + file, 
                                        mainFilePath + "lib/" + file) else Seq.empty) ++
          (if (jarPath != "") Seq(jarPath + "Lib/" + file, jarPath + file) else Seq.empty)
        // The first existing candidate is returned converted by pathJavaToPy; if none exists the
        // result is None.
        possible_paths.find(fileExists) match {
          case Some(path) => pathJavaToPy(path)
          case None => Py.None
        }
    }
  
  /**
   * Looks first in the current directory (empty prefix) and then in the main file's directory.
   */
  def findFile(name: String): java.io.File = {
    for (path <- Array("", getMainFilePath.asString)) {
      val pn = path + name
      val f = new File(pn)
      if (f.exists)
        return f
      // Probably a Windows-Path starting with a drive like "C:/", so it is tried with a leading "/" as well
      if (pn.size > 2 && pn.contains("/") && pn(1) == ':') {
        val f2 = new File("/" + pn)
        if (f2.exists)
          return f2
      }
    }
    // Falls back to a File for the plain name even though it does not exist, so callers always
    // receive a File and must check exists themselves.
    new File(name)
  }

  /**
   * Lets a Color object pass through, so makeColor accepts a value that is already a color.
   */
  def makeColor(color: java.awt.Color): java.awt.Color = color
  
  /**
   * Named colors, and the mode-based overloads below, are resolved by Colors.getColor; missing
   * channels are passed as 0.
   */
  def makeColor(colorname: String) = Colors.getColor(colorname)
  
  def makeColor(colormode: String, c1: Float) =
      Colors.getColor(colormode, c1, 0, 0, 0)

  def makeColor(colormode: String, c1: Float, c2: Float, c3: Float) =
      Colors.getColor(colormode, c1, c2, c3, 0)

  def makeColor(colormode: String, c1: Float, c2: Float, c3: Float, c4: Float) =
      Colors.getColor(colormode, c1, c2, c3, c4)

  /**
   * Uses the alpha byte only when it is non-zero: 0xFF0000 is taken as opaque red, while
   * 0x80FF0000 keeps alpha 0x80. A fully transparent packed color cannot be expressed this way.
   */
  def makeColor(rgb: Int) =
    if ((rgb & 0xff000000) != 0)
       new java.awt.Color(rgb, true)
    else
      new java.awt.Color(rgb)
  
  /**
   * Float channels must lie in 0 to 1; otherwise makeColorError raises a ValueError naming the
   * first channel out of range.
   */
  def makeColor(r: Float, g: Float, b: Float) = 
    if (0 <= r && r <= 1 && 0 <= g && g <= 1 && 0 <= b && b <= 1) 
      new java.awt.Color(r, g, b)
    else makeColorError(r, g, b, 0)

  def makeColor(r: Float, g: Float, b: Float, a: Float) = 
    if (0 <= r && r <= 1 && 0 <= g && g <= 1 && 0 <= b && b <= 1 && 0 <= a && a <= 1) 
      new java.awt.Color(r, g, b, a)
    else makeColorError(r, g, b, a)

  /**
   * Ints must lie in 0 to 255. If none exceeds 1, they are read as 0-to-1 floats, so makeColor(1,
   * 1, 1) gives white rather than near-black. Out-of-range values are scaled by 255 for the
   * message: red 300 reports "red=117.6%".
   */
  def makeColor(r: Int, g: Int, b: Int): java.awt.Color =
    if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)  
      makeColorError(r.toFloat / 255, g.toFloat / 255, b.toFloat / 255, 0)
    else {
      if (math.max(r, math.max(g, b)) > 1) new java.awt.Color(r, g, b)
      else makeColor(r.toFloat, g.toFloat, b.toFloat)
    }
      
  /**
   * Same rules as the three-int form, with alpha checked too; (0, 0, 1, 1) is read as opaque blue
   * in float terms.
   */
  def makeColor(r: Int, g: Int, b: Int, a: Int): java.awt.Color = 
    if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255 || a < 0 || a > 255)
      makeColorError(r.toFloat / 255, g.toFloat / 255, b.toFloat / 255, a.toFloat / 255)
    else {
      if (math.max(r, math.max(g, math.max(b, a))) > 1) new java.awt.Color(r, g, b, a)
      else makeColor(r.toFloat, g.toFloat, b.toFloat, a.toFloat)
    }
  
  /**
   * A one-element list is converted from its single item (name, packed int or tuple); a
   * three-element list is read as RGB. Other lengths raise a ValueError.
   */
  def makeColor(colors: PyList): java.awt.Color =
    colors.__len__() match {
      case 1 => pyMakeColor(colors.pyget(0))
      case 3 => pyMakeColor(colors.getArray())
      case _ => throw new PyException(new PyString("ValueError: makeColor(): the list must contain either 1 or 3 values."))
    }

  /**
   * Same length rules as the list overload; a one-element tuple also lets a nested tuple reach
   * this overload again through pyMakeColor.
   */
  def makeColor(colors: PyTuple): java.awt.Color = 
    colors.__len__() match {
      case 1 => pyMakeColor(colors.pyget(0))
      case 3 => pyMakeColor(colors.getArray())
      case _ => throw new PyException(new PyString("ValueError: makeColor(): the tuple must contain either 1 or 3 values."))
    }

  /**
   * Keeps the color's RGB and replaces its alpha with alpha * 255 truncated: 0.5 gives 127.
   */
  def makeColor(color: java.awt.Color, alpha: Float) =
    if (0 <= alpha && alpha <= 1.0)
      new java.awt.Color(color.getRed, color.getGreen, color.getBlue, (alpha * 255).toInt)
    else throw new PyException(new PyString("ValueError: makeColor(): the alpha-value must be between 0.0 and 1.0"))
  
  /**
   * Dispatches a single Python value: string to a color name, int to a packed RGB value, tuple to
   * the tuple overload. A Python-derived object is converted to its Java proxy and cast to Color,
   * and any failure is reported as the same ValueError as other types.
   */
  private def pyMakeColor(value: PyObject): java.awt.Color = 
    value match {
      case str: PyString => makeColor(str.asString())
      case int: PyInteger => makeColor(int.asInt())
      case tup: PyTuple => makeColor(tup)
      case obj: PyObjectDerived => 
        try {
          Py.tojava(value, value.getType.getProxyType).asInstanceOf[java.awt.Color]
        }
        catch {
          case _: Throwable => throw new PyException(new PyString("ValueError: makeColor(): 'str' or 'int' required."))
        }
      case _ => throw new PyException(new PyString("ValueError: makeColor(): 'str' or 'int' required."))
  }
  
  /**
   * All-int triples use the 0-255 int overload; any float switches all three to the 0-1 float
   * overload. So (255, 0.5, 0) is read as floats and fails because 255 exceeds 1.
   */
  private def pyMakeColor(value: Array[PyObject]): java.awt.Color = {
    def getFloatValue(obj: PyObject): Float = 
      obj match {
        // Ints are widened to Float unchanged, not scaled by 255.
        case i: PyInteger => i.asInt() 
        case f: PyFloat => f.asDouble().toFloat
        case _ => 0
      }
    
    if (value.forall(_.isInstanceOf[PyInteger])) {
      makeColor(value(0).asInt, value(1).asInt, value(2).asInt)
    }
    else if (value.forall(value => value.isInstanceOf[PyFloat] || value.isInstanceOf[PyInteger])) {
      makeColor(getFloatValue(value(0)), getFloatValue(value(1)), getFloatValue(value(2)))
    } 
    else throw new PyException(new PyString("ValueError: makeColor(): list of 'int' or 'float' required."))
  }

  private def makeColorError(r: Float, g: Float, b: Float, a: Float): java.awt.Color = {
    // An out-of-range alpha is reported first; otherwise the message names the first channel out
    // of range as a percentage, falling back to the raw triple.
    if (0 <= a && a <= 1) {
      val msg = 
        if (r < 0 || r > 1)     "'red=%.1f%%'".format(r * 100)
        else if (g < 0 || g > 1)  "'green=%.1f%%'".format(g * 100)
        else if (b < 0 || b > 1)  "'blue=%.1f%%'".format(b * 100)
        else (r, g, b).toString
      
      throw new PyException(new PyString("ValueError: makeColor(): there is no color with " + msg))
    } 
    else
      throw new PyException(new PyString("ValueError: makeColor(): the alpha-value must be between 0.0 and 1.0"))
  }
  
  /**
   * Converts (number, int) pairs to Scala tuples; a Python int or float first element becomes a
   * Double. Tuples of another length or with other element types are dropped rather than reported,
   * so the result may be shorter than lst.
   */
  protected def pyTupleArrayToScala(lst: Array[PyTuple]): Array[(Double, Int)] = {
    def pyTupleToScala(t: PyTuple): Option[(Double, Int)] = {
      if (t.__len__() == 2) {
         (t.get(0): Any, t.get(1): Any) match { 
           case (f: Double, d: Int) => Some(f, d)
           case (f: Int, d: Int) => Some(f.toDouble, d)
           case (f: PyInteger, d: PyInteger) => Some(f.asInt().toDouble, d.asInt())
           case (f: PyFloat, d: PyInteger) => Some(f.asDouble(), d.asInt())
           case _ => None
         }       
      } else None
    }
    lst.map(item => (item, pyTupleToScala(item)))
       .filter(_._2.isDefined)
       .map { case (item, d) => d.get }
  }
  
  /**
   * activeCount is only an estimate, and enumerate returns how many threads it actually filled in;
   * take(n) drops unfilled null slots. Each thread becomes a Python tuple (name, id, state).
   */
  def getThreads(): PyList = {
    val count = Thread.activeCount()
    val threads = new Array[Thread](count)
    val n = Thread.enumerate(threads)
    val result = new PyList()
    threads.take(n).foreach{t => result.append(new PyTuple(
                              Py.newString(t.getName), 
                              Py.newInteger(t.getId), 
                              Py.newString(t.getState.toString())))}
    result
  }
  
  /**
   * Default tone volume used when no volume keyword is given.
   */
  private val defaultVolume = 50

  /**
   * Normalizes the main playTone argument to an array: numbers and strings become one-element
   * arrays, a list gives its items, and any other type gives an empty array.
   */
  protected def parsePlayToneMainArg(arg: PyObject): Array[PyObject] = {
    arg match {
      case arg: PyInteger => Array(arg)
      case arg: PyFloat => Array(arg)
      case arg: PyString => Array(arg)
      case arg: PyList => arg.toArray(new Array[PyObject](0))
      case _ => Array()
    }
  }
  
  /**
   * Starts from the defaults and overrides them from the keywords. Booleans become 1 or 0, and
   * mode 100 means MIDI, 0 otherwise. Keys are expected already lower-cased by playTone.
   */
  private def parsePlayToneArgMap(args: Map[String, PyObject]): collection.mutable.Map[String, Int] = {
    val result: collection.mutable.Map[String, Int] = collection.mutable.Map(
      "duration" -> -1, 
      "volume" -> defaultVolume,
      "block" -> 1,
      "mode" -> 0,
      "instrument" -> 0,
      "delay" -> 0,
      "synchronize" -> 0)
    
    for ((key, value) <- args) {
      (key, value) match {
        case ("duration" | "volume" | "delay", v: PyInteger) => result(key) = v.asInt()
        case ("duration" | "volume" | "delay", _) =>  
                              throw Py.TypeError("playTone(): keyword arg '%s'".format(key) + 
                                                 " can't be coerced to 'int'")
        case ("block" | "synchronize", v: PyBoolean) => result(key) = if (v.getBooleanValue()) 1 else 0
        case ("block" | "synchronize", _) =>
                              throw Py.TypeError("playTone(): keyword arg '%s'".format(key) +
                                                 " can't be coerced to 'bool'") 
        case ("mode", v: PyString) => result("mode") = if (v.asString.toLowerCase() == "midi") 100 else 0
        // A known instrument name selects its MIDI index and switches to MIDI mode; an unknown
        // name only sets instrument 0 and leaves the mode as it was.
        case ("instrument", v: PyString) => Sounds.indexOfMidiInstrument(v.asString()) match {
          case None => result("instrument") = 0
          case Some(index) => result("instrument") = index
                              result("mode") = 100
        }
        // Integer instruments are 1-based in Python and stored 0-based: instrument=1 gives index
        // 0, and MIDI mode is switched on.
        case ("instrument", v: PyInteger) => result("instrument") = v.asInt() - 1
                                              result("mode") = 100    
        // instrument=None switches back to the non-MIDI mode.
        case ("instrument", Py.None) => result("mode") = 0
        case ("mode" | "instrument", _) => throw Py.TypeError("playTone(): keyword arg '%s'".format(key) + 
                                                              " can't be coerced to 'str'")
        case _ => throw Py.TypeError("playTone() got an unexpected keyword argument '%s'".format(key))   
      }
        
    }    
    result
  }
  
  /**
   * argDelta is the number of positional arguments; exactly one, the tone specification, is
   * expected, and keywords follow it in argValues.
   */
  def playTone(argValues: Array[PyObject], argKeys: Array[String]): Unit = {
    val argDelta = argValues.size - argKeys.size
    argDelta match {
      case 0 => throw Py.TypeError("playTone() takes exactly 1 non-keyword argument (0 given)") 
      case 1 => 
        val origArgMap: Map[String, PyObject] = 
           (for (i <- 0 until argKeys.size) yield {
             (argKeys(i).toLowerCase, argValues(i + argDelta))
           }).toMap
        // Conversion to an immutable Map is needed because the Sounds calls take the parsed
        // settings as a Map.
        val argMap = parsePlayToneArgMap(origArgMap).toMap
        val mainArg = argValues(0)
        mainArg match {
          case str: PyString => 
            // A string is first offered as a sound-effect name; only if playSoundeffect returns
            // false is it played as a tone description.
            if (!Sounds.playSoundeffect(str.asString(), argMap))
              Sounds.playTone(parsePlayToneMainArg(mainArg), argMap)
          case _ => 
            Sounds.playTone(parsePlayToneMainArg(mainArg), argMap)
        }
      // A second positional value is treated as the duration by naming it: playTone(440, 500)
      // becomes argKeys ["duration"], so argDelta is 1 and key 0 reads argValues(1), the 500.
      case 2 => playTone(argValues, "duration" +: argKeys)
      case _ => throw Py.TypeError("playTone() takes at most 2 non-keyword arguments (%d given)".
        format(argDelta))
    }
  } 
  
  /**
   * Like playTone, but adds block=False unless the caller gave block, so the call returns while
   * the tone plays.
   */
  def startTone(argValues: Array[PyObject], argKeys: Array[String]): Unit = {
    if (argKeys.contains("block"))
      playTone(argValues, argKeys)
    else
      playTone(argValues :+ Py.False, argKeys :+ "block")
  } 
  
  /**
   * Shows or hides the application's main window; exposed to Python only under the JEM aliases.
   */
  def showMainWindow(): Unit = DalriRix.mainWindow.visible = true
  
  def hideMainWindow(): Unit = DalriRix.mainWindow.visible = false
  
  /**
   * Runs the application's exit functions before terminating the JVM with sys.exit.
   */
  def exitApplication(): Unit = {
    DalriRix.exitFunctions
    sys.exit()
  }

  /**
   * Starts an Animator for a callable or a string, running every msec milliseconds, and returns it
   * so the caller can control it; other values start nothing and return null.
   */
  def animate(f: PyObject, msec: Int): Animator = {
    if (f.isCallable() || f.isInstanceOf[PyString]) {
      val a = new Animator(f)
      a.setInterval(msec)
      a.start()
      a
    }
    else null
  }
  
  /**
   * With no argument, asks the debug view to hide all Python objects, passing no frame.
   */
  def hideFromDebugView(): PyObject = {
    DebugViewPanel.hideAllPyObjects(null)
    Py.None
  }
  
  /**
   * Types, classes and modules are hidden individually; a list hides each of its items
   * recursively; a frame hides that frame's objects; the string "all" hides everything. The
   * argument is returned unchanged, so the call can wrap an expression.
   */
  def hideFromDebugView(obj: PyObject): PyObject = {
    obj match {
      case _: PyType | _: PyClass | _: PyModule => DebugViewPanel.hidePyObject(obj)
      case list: PyList => list.getArray().foreach(item => hideFromDebugView(item))
      case frame: PyFrame => DebugViewPanel.hideAllPyObjects(frame)
      case str: PyString => if (str.asString() == "all") DebugViewPanel.hideAllPyObjects(null)
      case _ =>
    }
    obj
  }
  
  /**
   * With no argument all categories are hidden, via the default branch below.
   */
  def hideConstsFromDebugView(): Unit = hideConstsFromDebugView(Py.None)
    
  /**
   * Builds a list of category names from a comma-separated string, a list of strings, or "*"/None
   * for all five. It then normalizes them and blacklists them in the running interpreter.
   */
  def hideConstsFromDebugView(arg: PyObject): Unit = {
    val result: Array[String] = arg match {
      case str: PyString => if (str.asString() == "*") 
                              Array("const", "list", "type", "module", "object") 
                            else str.asString().toLowerCase().filter(_ != ' ').split(",")
      case list: PyList => list.getArray().filter(value => value.isInstanceOf[PyString])
                                               .map(value => value.asString().toLowerCase())
      case _ => Array("const", "list", "type", "module", "object")
    }
    
    if (!result.isEmpty) {
      for (i <- 0 until result.length) {
        result(i) = result(i) match {
          // Plural forms lose their trailing 's' and synonyms are mapped onto the five category
          // names: "classes" becomes "type", "packages" becomes "module", "instances" becomes
          // "object". Unknown words pass through unchanged.
          case "consts" | "lists" | "types" | "modules" | "objects" => result(i).dropRight(1)
          case "class" | "classes" => "type"
          case "package" | "packages" => "module"
          case "instance" | "instances" => "object"
          case s => s
        }
      }
      JythonInterpreter.runningInterpreter.blackListGlobalVariables(result)
    }
  }  
  
  /**
   * Builds the repr used by makeObject instances: attributes whose names do not start with '_' are
   * listed sorted, one per line, and continuation lines of multi-line values are indented.
   * Example: "object Point:\n    x = 1\n    y = 2".
   */
  def baseClassRepr(self: PyInstance): PyObject = {
    val dict = self.__dict__.asInstanceOf[PyStringMap]
    val resultList = for {
        key <- dict.keys.getArray
        keyStr = key.asString()
        if !keyStr.startsWith("_")
      } yield keyStr + " = " + 
        JythonValueFormater.getRepr(dict.get(key), false).replace("\n", "\n    ")
    
    // __name__ is set by makeObject when a name is given; it is excluded from the list by the '_'
    // filter and shown in the header instead.
    val head = if (dict.has_key("__name__")) 
                 "object " + dict.get(Py.newString("__name__")).toString() + ":\n    "
               else "object:\n    "
       
    Py.newString(head + resultList.sorted.mkString("\n    "))
  }
      
  /**
   * One shared classic Python class for all makeObject instances, created on first use; its only
   * attribute is the __repr__ mapped to baseClassRepr.
   */
  lazy val baseClass: PyClass = 
    PyClass.classobj___new__(Py.newString("$Class"), new PyTuple(), getBaseAttributes).asInstanceOf[PyClass]
  
  private def getBaseAttributes(): PyStringMap = {
    val result = new PyStringMap()
    result.__setitem__(Py.newString("__repr__"), new PyJavaMethod(JythonUtils, "baseClassRepr"))
    result
  }
  
  /**
   * Creates an instance of baseClass and fills it. One positional argument may be a name string, a
   * dict or another instance; keywords become attributes. Example: makeObject("Point", x=1, y=2)
   * sets __name__ "Point" plus x and y.
   */
  def makeObject(argValues: Array[PyObject], argKeys: Array[String]): PyObject = {   
    val result = new PyInstance(baseClass)
    val argLenDelta = argValues.size - argKeys.size
    
    if (argLenDelta == 0 || argLenDelta == 1) {
      if (argLenDelta == 1) {
        (argValues(0), argKeys) match {
          case (name: PyString, args) =>
            result.__setattr__("__name__", name)
          // A dict or an instance as the positional argument is accepted only without keywords;
          // combined with keywords it falls to the TypeError below.
          case (dict: PyDictionary, Array()) =>
            for {
              key <- dict.keys.getArray
              value = dict.get(key)
            } {
              result.__setattr__(key.toString(), value)
            }
          case (args: PyInstance, Array()) =>
            // Copies all attributes of the given instance, including __name__, so the new object
            // repeats its fields.
            val dict = args.__dict__.asInstanceOf[PyStringMap]
            dict.keys.getArray.foreach(key =>
                  result.__setattr__(key.asString(), dict.get(key)))
          case _ => throw Py.TypeError("a string is required")
        }
      }
      // Keyword values follow the positional one in argValues, hence the offset argLenDelta.
      for (i <- 0 until argKeys.length) {
        result.__setattr__(argKeys(i), argValues(i + argLenDelta))
      }
    } 
    else if (argLenDelta == 2 && argKeys.size == 0 && argValues(0).isInstanceOf[PyString]
             && argValues(1).isInstanceOf[PyDictionary]) {
      result.__setattr__("__name__", argValues(0))
      val dict = argValues(1).asInstanceOf[PyDictionary]
      for {
        key <- dict.keys.getArray
        value = dict.get(key)
      } {
        result.__setattr__(key.toString(), value)
      }
    }
    else 
      throw Py.TypeError("Object() takes at most 1 argument (%d given)".format(
          argValues.size - argKeys.size))
    
    result
  }
  
  /**
   * Creates a ParameterSlide slider bound to a Python variable or to a change function. There are
   * three call shapes: a variable name string, a single function, or the general
   * caption/name/function/min/max/start/unit form, positional or by keyword.
   */
  def exposeParameter(argValues: Array[PyObject], argKeys: Array[String]): Unit = {
    
    def stripPrefix(s: String) = 
      // Removes a leading "set" or "update" from function names for the caption, so setSpeed is
      // shown as "Speed"; a name that is only the prefix is kept whole.
      if (s.startsWith("set") && s.length > 3) s.drop(3)
      else if (s.startsWith("update") && s.length > 6) s.drop(6)
      else s
       
    
    // exposeParameter("par2%")
    if (argKeys.length == 0 && argValues.length == 1 
      && argValues(0).isInstanceOf[PyString]) {
      
      argValues(0).asString() match {
        case null | "" => throw Py.TypeError("exposeParameter(): a non-empty string is required") 
        // A trailing '%' makes a percent slider from 0 to 100. The variable's current float value
        // times 100 is the start, e.g. 0.25 starts at 25, or 50 when the value is unavailable.
        case s if s.length > 1 && s.last == '%' =>
          val name = s.dropRight(1)
          val curVal = JythonInterpreter.runningInterpreter.getVariableValueFloat(name)
          val curValue = if (curVal.isEmpty) 50 else (curVal.get * 100).toInt
          ParameterSlide(name, Py.newString(name), 0, 100, curValue, unit = -1.0)
        case name => 
          // A plain name gives a slider from 0 up to the variable's current int value, starting
          // there, e.g. speed = 8 gives 0..8 at 8; without a value the range is 0..1.
          val curVal = JythonInterpreter.runningInterpreter.getVariableValueInt(name)
          val curValue = if (curVal.isEmpty) 1 else curVal.get
          ParameterSlide(name, argValues(0), 0, curValue, curValue)                       
      }
    }
    // exposeParameter(stepFun) or exposeParameter(setStepFun)
    else if (argKeys.length == 0 && argValues.length == 1 
             && argValues(0).isInstanceOf[PyFunction]) { 
      // A lone function gets a 0..100 slider starting at 50, with its stripped name as caption.
      val caption = stripPrefix(argValues(0).asInstanceOf[PyFunction].__name__) 
      ParameterSlide(caption, argValues(0), 0, 100, 50, 1.0)
    }
    // exposeParameter(caption, var_name, function, min, max, start_value, unit), also as keyword arguments
    else {
      // Slots: 0 caption, 1 variable name, 2 change function, 3 min, 4 max, 5 start value, 6 unit.
      // None marks a slot as unset.
      val args = Array.fill[PyObject](7)(Py.None)
      val argLenDelta = argValues.size - argKeys.size
      
      // Fills a slot from keyword i and rejects a keyword that targets a slot already filled,
      // including one filled positionally.
      def setArgValue(name: String, dst: Int, src: Int): Unit = {
        if (args(dst) == Py.None) 
          args(dst) = argValues(argLenDelta + src)
        else 
          throw Py.TypeError("exposeParamer() got multiple values for keyword argument '%s'".format(name))
      }
      
      // One to six positional values fill the slots in order, before the keywords are processed,
      // so a keyword for the same slot counts as a duplicate.
      if (argLenDelta > 0 && argLenDelta < 7) {
        for (i <- 0 until argLenDelta) {
          args(i) = argValues(i)
        } 
      }
      
      // A function passed first with no function slot set moves to the function slot, and its
      // stripped name becomes the caption.
      if (args(0).isInstanceOf[PyFunction] && args(2) == Py.None) {
        args(2) = args(0) 
        args(0) = Py.newString(stripPrefix(args(0).asInstanceOf[PyFunction].__name__))
      }
      
      var unit = 1.0
      
      // Integer slot values are divided by the current unit and truncated, so with unit 0.5 a max
      // of 10 becomes 20 slider steps. unit is read when this is called, so it must be settled
      // before the final ParameterSlide call.
      def getArgValueAsInt(index: Int, default: Int = 0): Int = {
        if (args(index) == Py.None) 
          default
        else {
          args(index) match {
            case value: PyInteger => 
              if (unit > 0 && unit != 1.0) (value.asInt() / unit).toInt else value.asInt()
            case value: PyFloat => (value.asDouble() / unit).toInt
            case _ => throw Py.TypeError("an int is required")
          }
        }
      }
      
      def getArgValueAsString(index: Int, default: String = ""): String = {
        if (args(index) == Py.None) 
          default
        else {
          args(index) match {
            case value: PyString => value.asString()
            case _ => throw Py.TypeError("a string is required")
          }
        }
      }
        
      if (argKeys.size > 0) {
        for (i <- 0 until argKeys.size) {
          val key = argKeys(i).toLowerCase()
          key match {
            case "caption" | "title"  => setArgValue(key, 0, i)
            case "name" | "var" | "variable" | "parameter"  => setArgValue(key, 1, i)
            case "function" | "onchange" | "changefunction"  => setArgValue(key, 2, i)
            case "min" | "minimum" | "minvalue" => setArgValue(key, 3, i)
            case "max" | "maximum" | "maxvalue"  => setArgValue(key, 4, i)
            case "init" | "initvalue" | "start" | "startvalue" | "default"  => setArgValue(key, 5, i)
            case "unit" => setArgValue("unit", 6, i)
            // percent=True sets unit -1, the percent marker, and sets max to 100 unless given;
            // percent=False changes nothing.
            case "percent" => argValues(argLenDelta + i) match {
              case v: PyBoolean if v.getBooleanValue() => 
                args(6) = Py.newInteger(-1)
                if (args(4) == Py.None) args(4) = Py.newInteger(100)
              case _ =>
            }
            case keyName => throw Py.TypeError("exposeParameter() got an unexpected keyword argument '%s'".format(keyName))
          }
        }
      }
      
      if (args(6) != Py.None) {
        args(6) match {
          case v: PyFloat =>   unit = v.asDouble()
          case v: PyInteger => unit = v.asDouble()
          case _ =>
        }
        // A numeric unit must be positive, except -1 which marks percent. A string unit leaves
        // unit at 1.0 here, so it passes this check and is then examined below.
        if (unit <= 0 && unit != -1.0) throw Py.TypeError("exposeParameter(): unit must be a positive value")
        if (args(6).isInstanceOf[PyString]) {
          args(6).asString().toLowerCase() match {
            case "%" | "percent"  => unit = -1.0
            case _ =>
          }
        }
      }          
      
      // A slider drives either a variable or a function, never both.
      if (args(1) != Py.None && args(2) != Py.None) 
        throw Py.TypeError("exposeParameter(): extra variable defined: '%s'".format(args(1).toString()))
        
      // With neither given, a string caption doubles as the variable name, so
      // exposeParameter(caption="speed") binds to speed.
      if (args(1) == Py.None && args(2) == Py.None) {
        if (args(0) != Py.None && args(0).isInstanceOf[PyString])
          args(1) = args(0) 
        else throw Py.TypeError("exposeParameter(): missing parameter name/function")  
      }  

      // Holds the bound target: the variable name when given, otherwise the function.
      val pyObj = if (args(1) == Py.None) args(2) else args(1)

      if (args(0) == Py.None && args(1) != Py.None)
        args(0) = args(1)
      
      // When a variable is bound and no start value was given, the variable's current int value is
      // the start, and also the max if none was set; a variable 7 gives a 0..7 slider at 7.
      if (args(1) != Py.None && args(5) == Py.None) {
        val curValue = JythonInterpreter.runningInterpreter.getVariableValueInt(args(1).asString())
        if (curValue.isDefined) {
          args(5) = Py.newInteger(curValue.get)
          if (args(4) == Py.None)  
            args(4) = args(5)
        }
      }

      // Unset values default to min 0, max 10, and start equal to min.
      ParameterSlide(getArgValueAsString(0), pyObj, 
        getArgValueAsInt(3, 0),
        getArgValueAsInt(4, 10), 
        getArgValueAsInt(5, getArgValueAsInt(3)), 
        unit
      )  
    }
  }
      
  /**
   * Uses the current preferred language's word list.
   */
  def getWordsFromMask(maskString: String): PyObject = getWordsFromMask(maskString, Preferences.languageAbbrev)
  
  /**
   * Returns the words matching the lower-cased mask, longest first, as a Python list. An empty or
   * null mask, or no match, gives None rather than an empty list.
   */
  def getWordsFromMask(maskString: String, language: String): PyObject = {
    maskString match {
      case null | "" => Py.None
      case str => 
        val wordList = WordList.getWordList(language)
        val words = wordList.findWords(maskString.toLowerCase()).sortBy(_.length).reverse
        if (!words.isEmpty) {
          val result = new PyList()
          words.foreach(word => result.append(Py.newString(word)))
          result
        } 
        else Py.None
    }
  }
  
}
