/*
 * Checks the Python runtime end to end, by running programs through PyRun and matching their
 * console text. Dialog tests start a program in the background with PyRun.start. Each PyRun.answer
 * then fills in and closes the next dialog, and join waits for the program to end before the
 * console is read. Stop, exit and animation tests reach into JythonInterpreter.runningInterpreter
 * after the run to read the program's variables.
 */
package dalririx.jython

import org.junit.Test
import org.junit.Assert._
import org.python.core.{Py, PyObject}
import dalririx.PyRun
import dalririx.core.DalriRix

class InterpreterTest {

  /**
   * Fails with the whole output in the message when any part is not found in it.
   */
  private def contains(out: String, parts: String*): Unit =
    parts.foreach(p => assertTrue(s"'$p' not in:\n$out", out.contains(p)))

  @Test def runsProgramsAndShowsErrors(): Unit = {
    contains(PyRun("s = 0\nrepeat 4:\n    s += 2\nprint 's', s\n"), "s 8")
    contains(PyRun("x = 1\nif x:\nprint x\n"), "line 3", "missing indentation")
    contains(PyRun("x = 1\n\nprint 1 / 0\n"), "line 3", "ZeroDivisionError")
    val n = JythonInterpreter.runCounter
    // Each run raises runCounter by one, so the program sees the count read just before, plus one.
    contains(PyRun("print getProgramCounter()"), "" + (n + 1))
  }

  @Test def inputDialogs(): Unit = {
    val interp = PyRun.start("print inputInt('n?'), input(), inputString(prompt='s', init='x')\n" +
      "print inputText('t'), askYesNo('ok?'), inputFloat(quit=False)\nraw_input()\nprint 'not here'")
    // The returned text describes the answered dialog as title|prompt|…|buttons, with the fields
    // joined by "|". Here "1.5" is refused by inputInt, so the same dialog comes back.
    contains(PyRun.answer("1.5", "OK"), "Input|n?|", "|OK|Cancel")
    assertTrue(PyRun.answer("7", "OK").contains("This is not a valid integer!"))
    PyRun.answer("1, 2", "OK")
    // A null text with OK keeps the init value 'x' of inputString.
    PyRun.answer(null, "OK")
    PyRun.answer("line", "OK")
    PyRun.answer(null, "Yes")
    // With quit=False, Cancel makes inputFloat return None instead of ending the program.
    PyRun.answer(null, "Cancel")
    // Cancel on raw_input ends the program, so "Program aborted." is printed and 'not here' is
    // not.
    PyRun.answer(null, "Cancel")
    interp.join()
    contains(PyRun.console, "7 [1, 2] x", "line True None", "Program aborted.")
    assertFalse(PyRun.console.contains("not here"))
    contains(PyRun("input(foo=1)"), "TypeError", "unexpected keyword argument 'foo'")
  }

  @Test def msgDlgOffersCancelOnTheThirdQuickDialog(): Unit = {
    val interp = PyRun.start("msgDlg('a', 1, title='T')\nmsgDlg('b')\nmsgDlg('c')\nprint 'not here'")
    // The title keyword sets the title, and the positional arguments are joined by a space into
    // the message.
    assertEquals("T|a 1|OK", PyRun.answer(null, "OK"))
    PyRun.answer(null, "OK")
    // Only the third dialog offers Cancel, and choosing it ends the program before 'not here'.
    assertEquals("Message|c|OK|Cancel", PyRun.answer(null, "Cancel"))
    interp.join()
    assertFalse(PyRun.console.contains("not here"))
  }

  @Test def listAndObjectBuiltins(): Unit = {
    // indices gives the indices of its first argument, so list(indices('ab', [1, 2, 3])) is [0,
    // 1]. The repr of a makeObject result lists its fields one per indented line.
    contains(PyRun("print head([3, 4]), tail('abc'), list(indices('ab', [1, 2, 3])), upper('a'), lower('B')," +
      " join([1, 2], '-')\nprint repr(makeObject('P', x=1, y=[2])), NaN\n" +
      "from dalririx.jython import JythonUtils\nprint 'makeObject' in JythonUtils.getBuiltinsList()"),
      "3 bc [0, 1] A b 1-2", "object P:\n    x = 1\n    y = [2]", "nan", "True")
  }

  @Test def programFilesAndThreads(): Unit = {
    val out = PyRun("import os\nopen(getDalriRixPath('main') + 'data.txt', 'w').close()\n" +
      "print getMainFileName() == __file__, getMainFilePath() + os.path.basename(__file__) == __file__\n" +
      "print findFile('data.txt').exists(), getDalriRixPath('data.txt') == getMainFilePath() + 'data.txt'\n" +
      "print getDalriRixPath('lib') == getDalriRixPath() + 'Lib/', getDalriRixPath('nothing.x')\n" +
      "print [t for t in getThreads() if t[0] == 'Python main']")
    contains(out, "True True\nTrue True\nTrue None\n", "('Python main',", "'RUNNABLE')")
  }

  @Test def clrScrEmptiesTheConsole(): Unit = assertEquals("b\n", PyRun("print 'a'\nclrScr()\nprint 'b'"))

  @Test def stopAndExitFunctions(): Unit = {
    PyRun.start("def f(): print 'stopped'\ndef g(): print 'removed'\nregisterStopFunction(f)\n" +
      "registerStopFunction(g)\nremoveStopFunction(g)\nwhile True: pass")
    // The sleep lets the program reach its endless loop before it is stopped.
    Thread.sleep(1000)
    DalriRix.stop()
    // Only f runs on stop, because g was removed after it was registered.
    assertEquals("stopped\n", PyRun.console)
    PyRun("log = []\ndef f(): log.append('f')\ndef g(): log.append('g')\ndef h(): log.append('h')\n" +
      "registerExitFunction(f)\nregisterExitFunction(g)\nregisterExitFunction(h)\nremoveExitFunction(h)")
    JythonUtils.executeExitFunctions()
    // Exit functions run in reverse order of registration, and the removed h does not run, so the
    // log reads "gf".
    assertEquals(Py.newString("gf"), JythonInterpreter.runningInterpreter.interpreter.eval("''.join(log)"))
  }

  @Test def animateUntilStopped(): Unit = {
    PyRun.start("from dalririx.jython import JythonUtils\nn = [0]\ndef f(): n[0] += 1\n" +
      "JythonUtils.animate(f, 10)\nwhile True: pass")
    Thread.sleep(1000)
    DalriRix.stop()
    // The count is read right after stopping, then read again 200 ms later; equal values show that
    // the animation ended with the stop.
    val n = JythonInterpreter.runningInterpreter.interpreter.eval("n[0]").asInt
    Thread.sleep(200)
    assertTrue(n > 5)
    assertEquals(n, JythonInterpreter.runningInterpreter.interpreter.eval("n[0]").asInt)
  }

  @Test def inputArgumentRules(): Unit = {
    contains(PyRun("try: input('a', prompt='b')\nexcept TypeError, e: print e\n" +
      "try: inputInt('a', quit=1)\nexcept TypeError, e: print e\n" +
      "try: input('a', 'b')\nexcept TypeError, e: print e"),
      "input() got multiple values for keyword argument 'prompt'", "a boolean is required",
      "input() takes exactly 1 argument (2 given)")
    // A False second argument makes Cancel return None rather than end the program.
    val interp = PyRun.start("print raw_input('q', False)")
    PyRun.answer(null, "Cancel")
    interp.join()
    assertEquals("None\n", PyRun.console)
    val convert = JythonUtils.getClass.getMethod("convertInput", classOf[String])
    // convertInput is reached by reflection. It picks the narrowest fitting type: 3000000000
    // exceeds the int range, so it becomes a long, and "1,a" is not a list of numbers, so it stays
    // a str.
    assertEquals(Seq("int", "long", "float", "list", "str"), Seq("3", "3000000000", "2.5", "1, 2", "1,a")
      .map(s => convert.invoke(JythonUtils, s).asInstanceOf[PyObject].getType.getName))
    contains(PyRun("print tail((1, (2, (3,)))), tail((1, 2, 3)), tail((1, 2))"), "(2, (3,)) (2, 3) (2,)")
  }

  @Test def jemBuiltinsInTheStartedProgram(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("jem")
    val prog = dir.resolve("jem.py")
    java.nio.file.Files.write(prog, ("log = open('log.txt', 'w')\ndef bye():\n    log.write('bye')\n    with open('out.txt', 'a') as f: f.write(' exit')\n" +
      "registerExitFunction(bye)\n" +
      "try: playTone\nexcept NameError: JEM_hideMainWindow(); JEM_showMainWindow()\n" +
      "with open('out.txt', 'w') as f: f.write(JEM_getMainFilePath())\nJEM_exit()").getBytes)
    // Starts a separate JVM with app.name=JEM in the temporary directory, so the relative files
    // land next to the program.
    val p = new ProcessBuilder("java", "-Dapp.name=JEM", "-cp", System.getProperty("java.class.path"),
      "dalririx.core.DalriRix", prog.toString).directory(dir.toFile).inheritIO().start()
    // The process must end within 60 s, which requires JEM_exit to end it.
    assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
    // The program writes the main file path (the directory plus "/"), and then the exit function
    // appends " exit".
    assertEquals(dir + "/ exit", new String(java.nio.file.Files.readAllBytes(dir.resolve("out.txt"))))
    assertEquals("bye", new String(java.nio.file.Files.readAllBytes(dir.resolve("log.txt"))))
  }
}
