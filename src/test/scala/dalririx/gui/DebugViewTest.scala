/*
 * Runs small programs through PyRun and checks which names the debug view lists afterwards. The
 * shown helper keeps only the first word of each DebugViewPanel line, the name before " = value",
 * so each assertion compares names joined by spaces.
 */
package dalririx.gui

import org.junit.Test
import org.junit.Assert._
import dalririx.PyRun
import dalririx.gui.debugger.DebugViewPanel

class DebugViewTest {

  /**
   * Defines one module, two classes, one instance, one int and one list, so each hiding category
   * has one name to remove.
   */
  private val defs = "import string\nclass A: pass\nclass B(object): pass\na = A()\nn = 1\nl = [1]\n"

  /** The names that the debug view shows after the program has run. */
  private def shown(code: String): String = {
    PyRun(code)
    DebugViewPanel.lines.map(_.takeWhile(_ != ' ')).mkString(" ")
  }

  @Test def hideFromDebugView(): Unit = {
    assertEquals("B a l n", shown(defs + "hideFromDebugView(A)\nhideFromDebugView([string, 2])"))
    // A call with no arguments hides every name defined so far, so only the later n = 2 shows.
    assertEquals(Seq("n = 2"), { PyRun(defs + "hideFromDebugView()\nn = 2"); DebugViewPanel.lines })
    assertEquals("x", shown(defs + "hideFromDebugView('all')\nimport sys\nhideFromDebugView(sys._getframe())\nx = 1"))
    // A fresh run shows all six names again, so hiding does not carry over between runs.
    assertEquals("A B a l n string", shown(defs))
  }

  @Test def hideConstsFromDebugView(): Unit = {
    // Only names that exist at the time of the call are hidden, so m, set afterwards, still shows.
    assertEquals("A B a m string", shown(defs + "TJ_hideConstsFromDebugView('Consts, Lists')\nm = 2"))
    assertEquals("a l n", shown(defs + "TJ_hideConstsFromDebugView(['modules', 'classes'])"))
    assertEquals("m", shown(defs + "TJ_hideConstsFromDebugView('*')\nm = 2"))
    assertEquals("m", shown(defs + "TJ_hideConstsFromDebugView()\nm = 2"))
  }

  @Test def categoryNames(): Unit = {
    // The unknown entries 'foo' and 3 are ignored rather than raising errors.
    assertEquals("A B l n", shown(defs + "TJ_hideConstsFromDebugView(['instances', 'packages', 'foo', 3])"))
    assertEquals("a l n", shown(defs + "TJ_hideConstsFromDebugView('type, module')"))
    assertEquals("A B a l n string", shown(defs + "TJ_hideConstsFromDebugView('foo')"))
  }
}
