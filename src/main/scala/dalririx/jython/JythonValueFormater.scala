package dalririx.jython

import org.python.core.PyObject

object JythonValueFormater {

  /** The Python repr of a value; when short is true, only its first line. */
  def getRepr(obj: PyObject, short: Boolean): String = {
    val repr = if (obj == null) "None" else obj.__repr__().toString
    if (short && repr.contains('\n')) repr.takeWhile(_ != '\n') + " ..." else repr
  }
}
