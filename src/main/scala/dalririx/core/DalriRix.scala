package dalririx.core

import scala.swing._
import scala.swing.event.ButtonClicked
import dalririx.gui.{OutputConsole, UITexts}
import dalririx.gui.debugger.DebugViewPanel
import dalririx.jython.{JythonInterpreter, JythonUtils}

/**
 * The start: `DalriRix file.py` shows the main window and runs the file.
 */
object DalriRix {

  lazy val console = new OutputConsole

  private var mainfile = ""

  lazy val mainWindow: Frame = new Frame {
    title = Preferences("app.name")
    val runButton = new Button(UITexts("mainwindow.run|Run"))
    val stopButton = new Button(UITexts("mainwindow.stop|Stop"))
    contents = new BorderPanel {
      layout(new SplitPane(Orientation.Vertical, new ScrollPane(console.textArea), new DebugViewPanel) {
        resizeWeight = 0.7
      }) = BorderPanel.Position.Center
      layout(new FlowPanel(runButton, stopButton)) = BorderPanel.Position.South
    }
    preferredSize = new Dimension(800, 500)
    listenTo(runButton, stopButton)
    reactions += {
      case ButtonClicked(`runButton`) => run(mainfile)
      case ButtonClicked(`stopButton`) => stop()
    }

    override def closeOperation(): Unit = {
      stop()
      exitFunctions
      sys.exit(0)
    }
  }

  /** Runs the exit functions once; the window and JEM_exit run them before sys.exit, while the files are open. */
  lazy val exitFunctions: Unit = JythonUtils.executeExitFunctions()

  /** Stops the running program, then runs the file, read anew from disk. */
  def run(file: String): JythonInterpreter = {
    stop()
    mainfile = file
    val interp = new JythonInterpreter(file, console)
    interp.start()
    interp
  }

  def stop(): Unit = if (JythonInterpreter.runningInterpreter != null) JythonInterpreter.runningInterpreter.stop()

  def main(args: Array[String]): Unit = {
    if (args.length != 1) {
      System.err.println("usage: DalriRix file.py")
      sys.exit(2)
    }
    JythonUtils.initializeBuiltins
    sys.addShutdownHook(exitFunctions)
    Swing.onEDTWait {
      mainWindow.pack()
      mainWindow.visible = true
    }
    run(new java.io.File(args(0)).getAbsolutePath)
  }
}
