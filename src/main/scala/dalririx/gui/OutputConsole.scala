package dalririx.gui

import scala.swing.{Swing, TextArea}

/**
 * The console of the main window: the running program's stdout and stderr are written to it.
 */
class OutputConsole extends java.io.OutputStream {

  val textArea = new TextArea { editable = false }

  override def write(b: Int): Unit = write(Array(b.toByte), 0, 1)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = {
    val s = new String(b, off, len, "UTF-8")
    Swing.onEDT(textArea.append(s))
  }

  def clear: Unit = Swing.onEDT(textArea.text = "")
}
