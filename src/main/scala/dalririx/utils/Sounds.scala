package dalririx.utils

import org.python.core.PyObject

object Sounds {

  def indexOfMidiInstrument(name: String): Option[Int] = ???

  def playSoundeffect(name: String, args: Map[String, Int]): Boolean = ???

  def playTone(tones: Array[PyObject], args: Map[String, Int]): Unit = ???
}
