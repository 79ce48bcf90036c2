package dalririx.jython

object JythonNameTree {
  /** The names of the builtins that initializeBuiltins adds. */
  val builtinNames = collection.mutable.Set[String]()
}
