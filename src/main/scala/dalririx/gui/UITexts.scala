package dalririx.gui

import java.util.Properties
import dalririx.core.Preferences

/**
 * The texts of the user interface, from a resource per language. A key is written as
 * "key|default"; the default stands where the language has no text for the key.
 */
object UITexts {

  private val texts = collection.mutable.Map[String, Properties]()

  private def textsOf(language: String): Properties = synchronized {
    texts.getOrElseUpdate(language, {
      val props = new Properties
      val in = getClass.getResourceAsStream("/dalririx/gui/texts_%s.properties".format(language))
      if (in != null) try props.load(new java.io.InputStreamReader(in, "UTF-8")) finally in.close()
      props
    })
  }

  def apply(key: String): String = {
    val (name, default) = key.span(_ != '|')
    Option(textsOf(Preferences.languageAbbrev).getProperty(name)).getOrElse(default.drop(1))
  }
}
