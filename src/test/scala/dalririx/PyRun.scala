package dalririx

import java.nio.file.Files
import scala.swing.Swing
import dalririx.core.DalriRix
import dalririx.jython.{JythonInterpreter, JythonUtils}

/** Runs Python programs as the start does: from a file, through DalriRix.run. */
object PyRun {

  private lazy val initialized = { JythonUtils.initializeBuiltins; true }

  /** Runs the program, without waiting; the console is emptied first. */
  def start(code: String): JythonInterpreter = {
    initialized
    val file = Files.createTempFile("prog", ".py")
    Files.write(file, code.getBytes("UTF-8"))
    Swing.onEDTWait(DalriRix.console.textArea.text = "")
    DalriRix.run(file.toString)
  }

  /** The console's text once the program has ended. */
  def apply(code: String): String = {
    start(code).join()
    console
  }

  def console: String = {
    Swing.onEDTWait(())
    DalriRix.console.textArea.text
  }
}
