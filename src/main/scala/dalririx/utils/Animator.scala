package dalririx.utils

import org.python.core.{PyObject, PyString}
import dalririx.jython.JythonInterpreter

/**
 * Calls f, or runs it when it is a string of code, every interval on a thread of its own, until it
 * is stopped or the program stops.
 */
class Animator(f: PyObject) {

  @volatile private var interval = 40
  @volatile private var running = false

  def setInterval(ms: Int): Unit = interval = ms

  def start(): Unit = if (!running) {
    running = true
    val thread = new Thread(new Runnable {
      def run(): Unit = while (running) {
        f match {
          case code: PyString => JythonInterpreter.runningInterpreter.interpreter.exec(code.asString)
          case _ => f.__call__()
        }
        Thread.sleep(interval)
      }
    }, "Animator")
    thread.setDaemon(true)
    thread.start()
  }

  def stop(): Unit = running = false
}
