package dalririx.core

import java.util.Properties

/**
 * The settings: the defaults that ship as a resource, each overridden by a JVM system property of
 * the same key. A key may be written as "key|default", which gives the default when it is not set.
 */
object Preferences {

  private lazy val defaults = {
    val props = new Properties
    val in = getClass.getResourceAsStream("/dalririx/core/defaults.properties")
    if (in != null) try props.load(in) finally in.close()
    props
  }

  private def lookup(key: String): Option[String] =
    Option(System.getProperty(key)).orElse(Option(defaults.getProperty(key)))

  def apply(key: String): String = {
    val (name, default) = key.span(_ != '|')
    lookup(name).getOrElse(default.drop(1))
  }

  def isTrue(key: String): Boolean = apply(key).trim.toLowerCase == "true"

  def isDefined(key: String): Boolean = lookup(key.takeWhile(_ != '|')).isDefined

  def languageAbbrev: String = apply("language|en")
}
