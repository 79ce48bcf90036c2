package dalririx.utils

object SysInfo {

  lazy val osType: String = {
    val name = System.getProperty("os.name", "").toLowerCase
    if (name.startsWith("windows")) "windows" else if (name.contains("mac")) "mac" else "linux"
  }

  /** The folder that the program's code was loaded from, with "/" separators and a trailing "/". */
  lazy val jarPathN: String = {
    val file = new java.io.File(getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
    val dir = if (file.isDirectory) file else file.getParentFile
    val path = dir.getAbsolutePath.replace('\\', '/')
    if (path.endsWith("/")) path else path + "/"
  }
}
