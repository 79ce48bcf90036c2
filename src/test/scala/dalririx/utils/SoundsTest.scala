package dalririx.utils

import java.io.File
import java.nio.file.{Files, Paths, StandardCopyOption}
import javax.sound.sampled.AudioSystem
import org.junit.Assert._
import org.junit.Test
import dalririx.PyRun

/** playTone and startTone on the stand-in sound device, which saves each line's sound as a WAV file. */
class SoundsTest {

  private val dir = new File(System.getProperty("stubs.audio.dir"))

  /** Runs the program; returns its console and the saved sounds (channels, samples of the first). */
  private def run(code: String): (String, Seq[(Int, Array[Int])]) = {
    Option(dir.listFiles).foreach(_.foreach(_.delete))
    val out = PyRun(code)
    (out, Option(dir.listFiles).toSeq.flatten.sortBy(_.getName).map { f =>
      val in = AudioSystem.getAudioInputStream(f)
      val ch = in.getFormat.getChannels
      val b = in.readAllBytes
      (ch, Array.tabulate(b.length / 2 / ch)(i => b(2 * i * ch + 1) << 8 | b(2 * i * ch) & 0xff))
    })
  }

  /** The pitch by the first autocorrelation peak (lags of 20 to 300 samples at 44100 Hz). */
  private def pitch(p: Array[Int]): Double = {
    def r(l: Int) = (0 until 1500).map(i => p(i).toDouble * p(i + l)).sum
    val m = (20 to 300).map(r).max
    44100.0 / (20 to 299).find(l => r(l) >= 0.9 * m && r(l) >= r(l + 1)).get
  }

  /** A sine line: the length of the notes, each note's pitch (in 2%), the loudest sample. */
  private def assertTones(s: (Int, Array[Int]), ms: Int, hz: Double*)(loudest: Int = 16383): Unit = {
    assertEquals(1, s._1)
    assertEquals(hz.size * ms * 441 / 10, s._2.length)
    for ((p, f) <- s._2.grouped(ms * 441 / 10).toSeq.zip(hz)) assertEquals(f, pitch(p), f * 0.02)
    assertEquals(loudest, s._2.max)
  }

  /** How rich a sound is: the power of its change from sample to sample against its own power. */
  private def richness(p: Array[Int]) =
    p.sliding(2).map(w => math.pow(w(1) - w(0), 2)).sum / p.map(math.pow(_, 2)).sum

  @Test def tones(): Unit = {
    val (_, s) = run("""playTone(440); playTone(523.25, 200); playTone("c e g c'", duration=150)
playTone([440, 660, "a,"], 150, volume=100); playTone("f#a,b", 150)""")
    assertTones(s(0), 500, 440)()
    assertTones(s(1), 200, 523.25)()
    assertTones(s(2), 150, 261.63, 329.63, 392, 523.25)()
    assertTones(s(3), 150, 440, 660, 220)(32766)
    assertTones(s(4), 150, 370, 220, 493.88)()
  }

  /** Bounds as wide as the tone lengths asked for allow: a slow machine only adds to each time. */
  @Test def blockingAndNot(): Unit = {
    val (out, s) = run("""import time
t = time.time()
startTone(440, 1000)
playTone(660, 1000, block=False)
a = time.time() - t
playTone(880, 100, synchronize=True)
b = time.time() - t
playTone(440, 100, delay=300)
print a, b, time.time() - t - b""")
    val Array(a, b, c) = out.trim.split(" ").map(_.toDouble)
    // The first two return before their 1 s tones end; 880 waits for 660; the last waits 300 ms, plays 100 ms.
    assertTrue(out, a < 0.5 && b > 1.0 && c > 0.35 && c < 1.0)
    assertEquals(Seq(440.0, 440, 660, 880), s.map(t => math.round(pitch(t._2) / 20) * 20.0).sorted)
  }

  @Test def midi(): Unit = {
    val (_, s) = run("""playTone("a", 200, instrument="violin"); playTone("a", 200, instrument=41)
playTone("a", 200, mode="midi")""")
    val loudest = s.map(t => t._2.grouped(4410).maxBy(_.map(math.abs).sum))
    assertEquals(Seq(2, 2, 2), s.map(_._1))
    assertTrue(s.forall(_._2.length > 8820))
    for (l <- loudest) assertEquals(440, pitch(l), 440 * 0.02) // in 2%: the violin has a vibrato
    // The violin has a richer sound than the piano at the same pitch (here some 6 times as rich).
    val Seq(v1, v2, piano) = s.map(t => richness(t._2))
    assertTrue(s"$v1 $v2 $piano", v2 > v1 * 0.7 && v2 < v1 * 1.4 && piano < v1 * 0.4)
  }

  @Test def soundFile(): Unit = {
    val (_, Seq(beep)) = run("playTone(1000, 100, volume=100)")
    Files.copy(dir.toPath.resolve("line-0001.wav"), Paths.get(System.getProperty("java.io.tmpdir"), "beep.wav"),
      StandardCopyOption.REPLACE_EXISTING)
    val (_, Seq(played)) = run("""playTone("beep.wav")""")
    assertArrayEquals(beep._2.map(_ * 50 / 100), played._2)
  }

  @Test def errors(): Unit = {
    val (out, s) = run("""for c in ['playTone()', 'playTone(440, 100, 50)', 'playTone(440, foo=1)',
          'playTone(440, volume="x")', 'startTone(440, block=3)']:
  try:
    eval(c)
  except TypeError as e:
    print e""")
    assertEquals("""playTone() takes exactly 1 non-keyword argument (0 given)
playTone() takes at most 2 non-keyword arguments (3 given)
playTone() got an unexpected keyword argument 'foo'
playTone(): keyword arg 'volume' can't be coerced to 'int'
playTone(): keyword arg 'block' can't be coerced to 'bool'
""", out)
    assertEquals(0, s.size)
  }

  /** Mode 100 (MIDI) gives the synthesizer's stereo line, mode 0 a mono sine line. */
  @Test def instrumentAndMode(): Unit = {
    val (_, s) = run("""playTone("a", 100, instrument="FLUTE"); playTone("a", 100, instrument=74)
playTone("a", 100, instrument="nothing"); playTone("a", 100, mode="midi", instrument=None)
playTone("a", 100, mode="MIDI"); playTone("a", 100, mode="sine")""")
    assertEquals(Seq(2, 2, 1, 1, 2, 1), s.map(_._1))
  }
}
