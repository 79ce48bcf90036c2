package dalririx.jython

import java.nio.file.{Files, Paths}
import scala.collection.mutable
import scala.collection.JavaConverters._
import org.python.core._
import org.python.util.PythonInterpreter
import dalririx.gui.OutputConsole
import dalririx.gui.debugger.DebugViewPanel
import dalririx.parsing.Lexer

object JythonInterpreter {

  lazy val majorVersion: String = org.python.Version.PY_VERSION

  @volatile var runningInterpreter: JythonInterpreter = null

  /** The runs so far, from 1. */
  @volatile var runCounter = 0

  private var stopFunctions = List[PyObject]()

  def addStopFunction(f: PyObject): Unit = synchronized { stopFunctions = stopFunctions :+ f }

  def removeStopFunction(f: PyObject): Unit = synchronized { stopFunctions = stopFunctions.filter(_ != f) }

  /** Calls the stop functions of the stopped program once; an exception in one is shown. */
  private def executeStopFunctions(stderr: PyObject): Unit = {
    val functions = synchronized { val fs = stopFunctions; stopFunctions = Nil; fs }
    for (f <- functions)
      try f.__call__()
      catch { case e: PyException => Py.printException(e, null, stderr) }
  }
}

/**
 * One run of the program in mainfile, on a thread group of its own.
 */
class JythonInterpreter(val mainfile: String, val outputStream: OutputConsole) {

  val interpreter = new PythonInterpreter
  interpreter.setOut(outputStream)
  interpreter.setErr(outputStream)
  interpreter.set("__name__", Py.newString("__main__"))
  interpreter.set("__file__", Py.newString(mainfile))

  private val threadGroup = new ThreadGroup("Python program")
  private var thread: Thread = null
  @volatile private var stopped = false

  /** The globals left out of the debug view for the rest of the run. */
  val blackList = mutable.Set[String]()

  def start(): Unit = {
    JythonInterpreter.runCounter += 1
    JythonInterpreter.runningInterpreter = this
    DebugViewPanel.clear()
    thread = new Thread(threadGroup, new Runnable { def run(): Unit = execute() }, "Python main")
    thread.setDaemon(true)
    thread.start()
  }

  private def execute(): Unit = {
    try {
      val source = new String(Files.readAllBytes(Paths.get(mainfile)), "UTF-8").replace("\r\n", "\n")
      val lexer = new Lexer(source, mainfile)
      lexer.check()
      interpreter.exec(interpreter.compile(lexer.transformToPythonCode, mainfile))
    } catch {
      case e: PyException if !stopped => Py.printException(e, null, interpreter.getSystemState.stderr)
      case e: java.io.IOException => outputStream.write((e.toString + "\n").getBytes("UTF-8"))
      case _: Throwable =>
    }
    DebugViewPanel.refresh()
  }

  /** Waits until the program's main thread has ended. */
  def join(): Unit = if (thread != null) thread.join()

  /** Calls the stop functions, then ends the program and the threads that it started. */
  def stop(): Unit = {
    stopped = true
    JythonInterpreter.executeStopFunctions(interpreter.getSystemState.stderr)
    if (threadGroup.activeCount > 0) {
      threadGroup.stop()
      DebugViewPanel.refresh()
    }
  }

  private def getVariableValue(name: String): Option[PyObject] = interpreter.get(name) match {
    case v @ (_: PyInteger | _: PyLong | _: PyFloat) => Some(v)
    case _ => None
  }

  def getVariableValueInt(name: String): Option[Int] = getVariableValue(name).map(_.asInt)

  def getVariableValueFloat(name: String): Option[Double] = getVariableValue(name).map(_.asDouble)

  private def category(value: PyObject): String = value match {
    case _: PyInteger | _: PyLong | _: PyFloat | _: PyComplex | _: PyBaseString | _: PyNone => "const"
    case _: PyList | _: PyTuple | _: PyDictionary | _: PyStringMap | _: BaseSet => "list"
    case _: PyType | _: PyClass => "type"
    case _: PyModule | _: PyJavaPackage => "module"
    case _: PyInstance | _: PyObjectDerived => "object"
    case _ if value.getType.isInstanceOf[PyJavaType] => "object"
    case _ => ""
  }

  /** The globals bound now whose value falls in one of the categories are left out of the debug view. */
  def blackListGlobalVariables(categories: Array[String]): Unit = {
    val globals = interpreter.getLocals
    for (key <- globals.asIterable.asScala; value = globals.__finditem__(key)
         if categories.contains(category(value)))
      blackList += key.toString
  }
}
