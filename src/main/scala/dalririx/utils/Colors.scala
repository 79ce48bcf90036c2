package dalririx.utils

import java.awt.Color
import org.python.core.{PyException, PyString}

object Colors {

  private def error(msg: String): Nothing =
    throw new PyException(new PyString("ValueError: makeColor(): " + msg))

  /** The colour constants of java.awt.Color by name, case and "_" ignored ("darkGray", "DARK_GRAY"). */
  private lazy val namedColors: Map[String, Color] =
    (for (field <- classOf[Color].getFields if field.getType == classOf[Color])
      yield field.getName.toLowerCase.filter(_ != '_') -> field.get(null).asInstanceOf[Color]).toMap

  /** A colour by its name, or "#rrggbb" in hex. */
  def getColor(name: String): Color =
    if (name.startsWith("#") && name.length == 7)
      try Color.decode(name)
      catch { case _: NumberFormatException => error("there is no color '%s'".format(name)) }
    else namedColors.getOrElse(name.toLowerCase.filter(_ != '_'), error("there is no color '%s'".format(name)))

  private def inRange(values: Float*): Unit =
    if (values.exists(v => v < 0 || v > 1)) error("the values must be between 0.0 and 1.0")

  /** A colour in the mode "rgb", "rgba", "hsb" or "gray", the values from 0 to 1. */
  def getColor(mode: String, c1: Float, c2: Float, c3: Float, c4: Float): Color = mode.toLowerCase match {
    case "rgb" => inRange(c1, c2, c3); new Color(c1, c2, c3)
    case "rgba" => inRange(c1, c2, c3, c4); new Color(c1, c2, c3, c4)
    case "hsb" => inRange(c1, c2, c3); Color.getHSBColor(c1, c2, c3)
    case "gray" | "grey" => inRange(c1); new Color(c1, c1, c1)
    case _ => error("unknown color mode '%s'".format(mode))
  }
}
