package dalririx.utils

import scala.swing._
import scala.swing.event.ValueChanged
import org.python.core.{Py, PyObject, PyString}
import dalririx.core.DalriRix
import dalririx.jython.JythonInterpreter

/**
 * A slider in a small window of its own, titled with the caption. Moving it sets the target: a
 * variable's name is assigned the value in the globals of the program that made it; a function
 * is called with it. The value is the position times unit: an int when unit is 1, a float
 * otherwise; unit -1 is the percent form, position / 100.0.
 */
class ParameterSlide(caption: String, target: PyObject, minValue: Int, maxValue: Int, start: Int, unit: Double)
    extends Dialog(DalriRix.mainWindow) {

  val slider = new Slider {
    min = minValue
    max = maxValue
    value = start
  }
  private val valueLabel = new Label
  /** The program that made this slide: a later run's globals are not its target. */
  private val program = JythonInterpreter.runningInterpreter

  title = caption
  contents = new BorderPanel {
    layout(slider) = BorderPanel.Position.Center
    layout(valueLabel) = BorderPanel.Position.East
  }
  listenTo(slider)
  reactions += {
    case ValueChanged(`slider`) =>
      val value = currentValue
      valueLabel.text = value.toString
      if (!slider.adjusting) target match {
        case name: PyString => program.interpreter.set(name.asString, value)
        case function => function.__call__(value)
      }
  }
  valueLabel.text = currentValue.toString

  def currentValue: PyObject =
    if (unit == -1.0) Py.newFloat(slider.value / 100.0)
    else if (unit == 1.0) Py.newInteger(slider.value)
    else Py.newFloat(slider.value * unit)
}

object ParameterSlide {
  def apply(caption: String, target: PyObject, min: Int, max: Int, start: Int, unit: Double = 1.0): ParameterSlide = {
    var slide: ParameterSlide = null
    Swing.onEDTWait {
      slide = new ParameterSlide(caption, target, min, max, start, unit)
      slide.pack()
      slide.visible = true
    }
    slide
  }
}
