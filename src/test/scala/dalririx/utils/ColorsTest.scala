package dalririx.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import dalririx.PyRun

class ColorsTest {
  /** Runs each call (m is makeColor) in a program that prints its result or its error. */
  def check(cases: (String, String)*): Unit = assertEquals(cases.map(_._2).mkString("\n"),
    PyRun("import sys\nm = makeColor\n" + cases.map(c =>
      s"try:\n    print ${c._1}\nexcept:\n    print sys.exc_info()[0]\n").mkString).trim)

  def rgb(r: Int, g: Int, b: Int) = s"java.awt.Color[r=$r,g=$g,b=$b]"
  val E = "ValueError: makeColor(): "
  val alpha = E + "the alpha-value must be between 0.0 and 1.0"

  @Test def nameAndHex(): Unit = check("m('red')" -> rgb(255, 0, 0), "m('#00ff00')" -> rgb(0, 255, 0))

  @Test def modes(): Unit = check("m('gray', .5)" -> rgb(128, 128, 128), "m('rgb', 1, 0, 0)" -> rgb(255, 0, 0),
    "m('hsb', 2/3., 1, 1)" -> rgb(0, 0, 255), "m('rgba', 0, 0, 1, .5).alpha" -> "128")

  @Test def values(): Unit = check("m(255, 128, 0)" -> rgb(255, 128, 0), "m(1, 2, 3, 40).alpha" -> "40",
    "m(.5, 0., 1.)" -> rgb(128, 0, 255), "m(0., 0., 1., .5).alpha" -> "128", "m(0x40FF0000).alpha" -> "64",
    "m(0xFF0000).alpha" -> "255", "m([0, 0, 255])" -> rgb(0, 0, 255), "m(('blue',))" -> rgb(0, 0, 255),
    "m(m('red'), .5).alpha" -> "127")

  @Test def errors(): Unit = check("m(300, 0, 0)" -> (E + "there is no color with 'red=117.6%'"),
    "m(m('red'), 2)" -> alpha, "m([1, 2])" -> (E + "the list must contain either 1 or 3 values."),
    "m(['a', 'b', 'c'])" -> (E + "list of 'int' or 'float' required."),
    "m('foo')" -> (E + "there is no color 'foo'"), "m('cmyk', 0, 0, 0)" -> (E + "unknown color mode 'cmyk'"))

  @Test def branches(): Unit = check(
    // only 0s and 1s are fractions; a list of ints and floats takes the floats
    "m(1, 0, 0)" -> rgb(255, 0, 0), "m(1, 1, 1, 1).alpha" -> "255", "m(2, 0, 0)" -> rgb(2, 0, 0),
    "m([1, .5, 0])" -> rgb(255, 128, 0), "m([0xFF])" -> rgb(0, 0, 255),
    // the first channel out of range is named; a bad alpha hides it
    "m(0, -1, 0)" -> (E + "there is no color with 'green=-0.4%'"),
    "m(0, 0, 256)" -> (E + "there is no color with 'blue=100.4%'"),
    "m(.5, 1.5, 0.)" -> (E + "there is no color with 'green=150.0%'"), "m(300, 0, 0, 256)" -> alpha,
    // names ignore case and "_"; bad hex; mode values out of range
    "m('DARK_GRAY')" -> rgb(64, 64, 64), "m('darkGray')" -> rgb(64, 64, 64),
    "m('#zzzzzz')" -> (E + "there is no color '#zzzzzz'"),
    "m('rgba', 0, 0, 0, 2)" -> (E + "the values must be between 0.0 and 1.0"))
}
