package dalririx.jython

import org.python.core.{Py, PyMethod, PyObject, PyReflectedFunction}

/**
 * A Python callable for the public method `name` of obj. Jython chooses among its overloads; a
 * method taking (Array[PyObject], Array[String]) gets the positional and keyword arguments.
 */
class PyJavaMethod(obj: AnyRef, name: String) extends PyObject {

  private val function = new PyReflectedFunction(obj.getClass.getMethods.filter(_.getName == name): _*)

  private val self = Py.java2py(obj)

  override def __call__(args: Array[PyObject], keywords: Array[String]): PyObject =
    function.__call__(self, args, keywords)

  /** Fetched through an instance, it binds that instance as its first argument. */
  override def __get__(obj: PyObject, tp: PyObject): PyObject =
    if (obj == null || obj == Py.None) this else new PyMethod(this, obj, tp)

  override def toString(): String = "<built-in function %s>".format(name)
}
