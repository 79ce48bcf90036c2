/*
 * Checks exposeParameter sliders: a program exposes a variable or function, the test finds the
 * dialog by title on the Swing thread, reads its range and value, moves it, closes it, then reads
 * the program's variable.
 */
package dalririx.utils

import java.awt.{Container, Window}
import javax.swing.{JDialog, JSlider, SwingUtilities}
import org.junit.Assert.assertEquals
import org.junit.Test
import dalririx.PyRun
import dalririx.jython.JythonInterpreter

class ParameterSlideTest {
  /**
   * Searches the component tree depth first, so sliders in nested panels are found too.
   */
  def sliders(c: Container): Seq[JSlider] = c.getComponents.toSeq.flatMap {
    case s: JSlider => Seq(s)
    case k: Container => sliders(k)
    case _ => Nil
  }

  /** The slider of the window titled t as "min..max@value"; then it is moved to v and closed. */
  def slide(t: String, v: Int): String = {
    var r = ""
    // The dialog is found and changed on the event thread, and r is set there before invokeAndWait
    // returns.
    SwingUtilities.invokeAndWait { () =>
      // head fails when no visible dialog has this title.
      val d = Window.getWindows.collect { case d: JDialog if d.isVisible && d.getTitle == t => d }.head
      val s = sliders(d).head
      r = s"${s.getMinimum}..${s.getMaximum}@${s.getValue}"
      s.setValue(v)
      d.dispose()
    }
    r
  }

  /**
   * Reads from the interpreter that ran last, as text.
   */
  def get(name: String) = JythonInterpreter.runningInterpreter.interpreter.get(name).toString

  @Test def variable(): Unit = {
    PyRun("speed = 7\nexposeParameter('speed')")
    // An int start value of 7 becomes the maximum, and the minimum is 0.
    assertEquals("0..7@7", slide("speed", 3))
    assertEquals("3", get("speed"))
  }

  @Test def percent(): Unit = {
    PyRun("level = 0.3\nexposeParameter('level%')")
    // A trailing % gives a 0 to 100 slider, and the variable is set to the value divided by 100.
    assertEquals("0..100@30", slide("level", 42))
    assertEquals("0.42", get("level"))
  }

  @Test def function(): Unit = {
    PyRun("def setSpeed(v):\n    print 'got', v\nexposeParameter(setSpeed)")
    // A function's slider is titled with its name without "set" and runs from 0 to 100, starting
    // at 50. Moving it calls the function with the new value.
    assertEquals("0..100@50", slide("Speed", 20))
    assertEquals("got 20", PyRun.console.trim)
  }

  @Test def longForm(): Unit = {
    PyRun("exposeParameter('Mix', 'mix', None, 10, start=40, max=90, percent=True)")
    assertEquals("10..90@40", slide("Mix", 25))
    assertEquals("0.25", get("mix"))
  }

  @Test def errors(): Unit = assertEquals("exposeParameter(): a non-empty string is required\n" +
    "exposeParameter(): extra variable defined: 'b'\nexposeParameter(): missing parameter name/function\n" +
    "exposeParameter(): unit must be a positive value\n" +
    "exposeParameter() got an unexpected keyword argument 'foo'\n" +
    "exposeParamer() got multiple values for keyword argument 'minimum'",
    PyRun("import sys\ndef f(v): pass\n" + Seq("''", "'a', 'b', f", "min=0", "'a', unit=0", "'a', foo=1",
      "'a', min=1, minimum=2").map(a => s"try:\n    exposeParameter($a)\nexcept:\n    print sys.exc_info()[1]\n")
      .mkString).trim)

  @Test def argumentRules(): Unit = {
    PyRun("def setLevel(v):\n    print 'f', v\nexposeParameter(setLevel, min=5, max=15)\n" +
      "x = 40\nexposeParameter('X', 'x')\ny = 4\nexposeParameter('Y', 'y', max=9)\n" +
      "exposeParameter('Size', 'size', min=0, max=10, start=4, unit=0.5)")
    assertEquals("5..15@5", slide("Level", 7))
    assertEquals("f 7", PyRun.console.trim)
    assertEquals("0..40@40", slide("X", 0))
    assertEquals("0..9@4", slide("Y", 0))
    // With unit 0.5 the slider counts in halves: the maximum 10 becomes 20, the start 4 becomes 8,
    // and the position 5 sets size to 2.5.
    assertEquals("0..20@8", slide("Size", 5))
    assertEquals("2.5", get("size"))
  }

  // a slide sets the variable of the program that made it, not of a later run
  @Test def laterRun(): Unit = {
    PyRun("exposeParameter('Old', 'old')")
    PyRun("old = 1")
    slide("Old", 5)
    // The later run's old stays 1, because the slider writes to the run that made it.
    assertEquals("1", get("old"))
  }
}
