package dalririx.gui.debugger

import scala.collection.JavaConverters._
import scala.swing.{ScrollPane, Swing, TextArea}
import org.python.core.{PyFrame, PyObject}
import dalririx.jython.{JythonInterpreter, JythonValueFormater}

/**
 * The debug view: the running program's global variables as "name = value", sorted by name.
 */
class DebugViewPanel extends ScrollPane {
  val textArea = new TextArea { editable = false }
  contents = textArea
  DebugViewPanel.panels += this
}

object DebugViewPanel {

  private val panels = collection.mutable.ArrayBuffer[DebugViewPanel]()

  /** Objects whose variables are all left out. */
  private var hiddenObjects = List[PyObject]()

  /** Variables left out while they stay bound to the same object. */
  private var hiddenBindings = Map[String, PyObject]()

  def hidePyObject(obj: PyObject): Unit = synchronized { hiddenObjects = obj :: hiddenObjects }

  /** Hides the variables bound now in the frame's locals, or in the program's globals for null. */
  def hideAllPyObjects(frame: PyFrame): Unit = synchronized {
    val locals =
      if (frame == null) JythonInterpreter.runningInterpreter.interpreter.getLocals else frame.getLocals
    for (key <- locals.asIterable.asScala)
      hiddenBindings += key.toString -> locals.__finditem__(key)
  }

  /** A new run starts with nothing left out. */
  def clear(): Unit = synchronized {
    hiddenObjects = Nil
    hiddenBindings = Map()
  }

  /** The lines that the view shows for the running program. */
  def lines: Seq[String] = synchronized {
    val interp = JythonInterpreter.runningInterpreter
    if (interp == null) Nil
    else {
      val globals = interp.interpreter.getLocals.invoke("copy")
      (for {
        key <- globals.asIterable.asScala.toList
        name = key.toString
        value = globals.__finditem__(key)
        if !name.startsWith("__") && !interp.blackList.contains(name)
        if !hiddenObjects.exists(_ eq value) && !hiddenBindings.get(name).exists(_ eq value)
      } yield (name, JythonValueFormater.getRepr(value, true))).sortBy(_._1).map { case (n, v) => n + " = " + v }
    }
  }

  /** Shows the variables anew in every panel. */
  def refresh(): Unit = {
    val text = lines.mkString("\n")
    Swing.onEDT(panels.foreach(_.textArea.text = text))
  }
}
