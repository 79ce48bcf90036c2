package dalririx

import java.awt.{Component, Container, Window}
import java.nio.file.Files
import javax.swing.{JButton, JDialog, JLabel, JSlider, SwingUtilities}
import javax.swing.text.JTextComponent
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

  private def components(c: Component): Seq[Component] = c match {
    case c: Container => c +: c.getComponents.toSeq.flatMap(components)
    case _ => Seq(c)
  }

  /**
   * Waits for a dialog of the program, types the answer into it unless it is null, and clicks the
   * button. Returns the dialog's title, labels and buttons.
   */
  def answer(answer: String, button: String): String = {
    val deadline = System.currentTimeMillis + 10000
    var dialog: Option[JDialog] = None
    while (dialog.isEmpty && System.currentTimeMillis < deadline) {
      Thread.sleep(50)
      dialog = Window.getWindows.collectFirst {
        case d: JDialog if d.isShowing && !components(d).exists(_.isInstanceOf[JSlider]) => d
      }
    }
    var texts = ""
    SwingUtilities.invokeAndWait(() => {
      val all = components(dialog.get)
      texts = dialog.get.getTitle + all.collect { case l: JLabel => l.getText; case b: JButton => b.getText }.mkString("|", "|", "")
      if (answer != null) all.collectFirst { case t: JTextComponent if t.isEditable => t }.get.setText(answer)
      all.collectFirst { case b: JButton if b.getText == button => b }.get.doClick()
    })
    texts
  }
}
