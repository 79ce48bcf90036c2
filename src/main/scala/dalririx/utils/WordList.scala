package dalririx.utils

import scala.io.Source

/**
 * The words of a language, from the resource words_<language>.txt: one lowercase word a line.
 */
class WordList(val words: Array[String]) {

  /** The words that match the whole mask: "?" is one letter, "*" any run of letters. */
  def findWords(mask: String): Array[String] = {
    val regex = mask.map {
      case '?' => "\\p{L}"
      case '*' => "\\p{L}*"
      case ch => java.util.regex.Pattern.quote(ch.toString)
    }.mkString.r
    words.filter(w => regex.pattern.matcher(w).matches)
  }
}

object WordList {

  private val lists = collection.mutable.Map[String, WordList]()

  /** A language with no list has no words. */
  def getWordList(language: String): WordList = synchronized {
    lists.getOrElseUpdate(language, {
      val in = getClass.getResourceAsStream("/dalririx/utils/words_%s.txt".format(language))
      if (in == null) new WordList(Array())
      else try new WordList(Source.fromInputStream(in, "UTF-8").getLines.map(_.trim).filter(_.nonEmpty).toArray)
      finally in.close()
    })
  }
}
