package dalririx.jyutils.names

object PyToken {
  /** The names of the builtins that initializeBuiltins adds. */
  val builtins = collection.mutable.Set[String]()
}
