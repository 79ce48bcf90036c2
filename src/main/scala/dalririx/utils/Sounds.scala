package dalririx.utils

import javax.sound.midi.MidiSystem
import javax.sound.sampled.{AudioFormat, AudioInputStream, AudioSystem, SourceDataLine}
import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration.Duration
import org.python.core.{Py, PyObject, PyString}
import dalririx.jython.JythonUtils

/**
 * Tones and sound files for the builtins playTone and startTone. The map args holds duration (ms,
 * -1 for the default), volume (0 to 100), block, mode (0: sine, 100: MIDI), instrument, delay (ms)
 * and synchronize. Each call plays on a line (or a synthesizer) of its own.
 */
object Sounds {

  /** The length of a tone, in ms, when the duration is -1: half a second. */
  private val defaultDuration = 500

  private val rate = 44100f

  /** Ends when the sound started last has ended, for synchronize. */
  private var lastSound: Future[Unit] = Future.successful(())

  private lazy val instrumentNames =
    MidiSystem.getSynthesizer.getDefaultSoundbank.getInstruments.map(_.getName.toLowerCase)

  def indexOfMidiInstrument(name: String): Option[Int] =
    Some(instrumentNames.indexWhere(_.contains(name.toLowerCase))).filter(_ >= 0)

  /** A sound file plays whole (the duration is not used), its samples scaled by the volume. */
  def playSoundeffect(name: String, args: Map[String, Int]): Boolean = {
    val file = JythonUtils.findFile(name)
    val isSound = file.isFile && Seq(".wav", ".au", ".aiff", ".aif").exists(name.toLowerCase.endsWith)
    if (isSound)
      play(args) {
        val in = AudioSystem.getAudioInputStream(file)
        val f = in.getFormat
        val pcm = AudioSystem.getAudioInputStream(
          new AudioFormat(f.getSampleRate, 16, f.getChannels, true, false), in)
        try {
          val line = openLine(pcm.getFormat)
          try {
            val buf = new Array[Byte](4096)
            var n = pcm.read(buf)
            while (n > 0) { write(line, buf, n, args("volume")); n = pcm.read(buf) }
            line.drain()
          } finally line.close()
        } finally pcm.close()
      }
    isSound
  }

  def playTone(tones: Array[PyObject], args: Map[String, Int]): Unit = {
    // A note's number counts semitones from middle c; frequencies become such numbers (not whole).
    val notes = tones.flatMap {
      case s: PyString => parseNotes(s.asString)
      case x => Seq(12 * math.log(x.asDouble / 440) / math.log(2) + 9)
    }
    val duration = if (args("duration") == -1) defaultDuration else args("duration").max(0)
    play(args)(if (args("mode") == 100) playMidi(notes, duration, args) else playSine(notes, duration, args))
  }

  /** c d e f g a h (b for h): "#" a semitone up, each "'" an octave up, each "," one down. */
  private def parseNotes(s: String): Seq[Double] = {
    val notes = collection.mutable.ArrayBuffer[Double]()
    for (c <- s.toLowerCase if c != ' ') c match {
      case '#' if notes.nonEmpty => notes(notes.size - 1) += 1
      case '\'' if notes.nonEmpty => notes(notes.size - 1) += 12
      case ',' if notes.nonEmpty => notes(notes.size - 1) -= 12
      case _ if "cdefgahb".contains(c) => notes += Map('c' -> 0, 'd' -> 2, 'e' -> 4, 'f' -> 5, 'g' -> 7, 'a' -> 9)
                                                     .getOrElse(c, 11).toDouble
      case _ => throw Py.ValueError("playTone(): '%c' is not a note in \"%s\"".format(c, s))
    }
    notes
  }

  /** Waits for the sound before (synchronize) and the delay, then plays; in a thread unless block. */
  private def play(args: Map[String, Int])(sound: => Unit): Unit = {
    val done = Promise[Unit]()
    val before = synchronized { val b = lastSound; lastSound = done.future; b }
    def go(): Unit =
      try {
        if (args("synchronize") == 1) Await.ready(before, Duration.Inf)
        Thread.sleep(args("delay").max(0))
        sound
      } finally done.trySuccess(())
    if (args("block") == 1) go()
    else {
      val t = new Thread(new Runnable { def run(): Unit = go() }, "sound")
      t.setDaemon(true)
      t.start()
    }
  }

  private def openLine(format: AudioFormat): SourceDataLine = {
    val line = AudioSystem.getSourceDataLine(format)
    line.open(format)
    line.start()
    line
  }

  /** Writes signed 16-bit little-endian samples at the volume (100: as they are). */
  private def write(line: SourceDataLine, buf: Array[Byte], n: Int, volume: Int): Unit = {
    for (i <- 0 until n - 1 by 2) {
      val v = ((buf(i + 1) << 8 | buf(i) & 0xff) * volume.max(0).min(100) / 100).toShort
      buf(i) = v.toByte
      buf(i + 1) = (v >> 8).toByte
    }
    line.write(buf, 0, n - n % 2)
  }

  /** Sine tones one after the other, mono, the volume 100 at full scale. */
  private def playSine(notes: Seq[Double], duration: Int, args: Map[String, Int]): Unit = {
    val line = openLine(new AudioFormat(rate, 16, 1, true, false))
    try {
      val samples = (duration * rate / 1000).toInt
      val fade = (rate / 200).toInt.min(samples / 2) // 5 ms in and out, against clicks
      for (note <- notes) {
        val step = 2 * math.Pi * 440 * math.pow(2, (note - 9) / 12) / rate
        val buf = new Array[Byte](2 * samples)
        for (i <- 0 until samples) {
          val v = (32767 * math.sin(i * step) * (i.min(samples - 1 - i).min(fade) / fade.max(1).toDouble)).toShort
          buf(2 * i) = v.toByte
          buf(2 * i + 1) = (v >> 8).toByte
        }
        write(line, buf, buf.length, args("volume"))
      }
      line.drain()
    } finally line.close()
  }

  /** The notes on the JDK's synthesizer (it opens a line itself), the volume as velocity. */
  private def playMidi(notes: Seq[Double], duration: Int, args: Map[String, Int]): Unit = {
    val synth = MidiSystem.getSynthesizer
    synth.open()
    try {
      val channel = synth.getChannels()(0)
      channel.programChange(args("instrument"))
      for (note <- notes.map(n => 60 + math.round(n).toInt)) {
        channel.noteOn(note, args("volume").max(0).min(100) * 127 / 100)
        Thread.sleep(duration)
        channel.noteOff(note)
      }
      // The synthesizer runs ahead of the line by its latency; the sound of the last note needs that long.
      Thread.sleep(synth.getLatency / 1000 + 100)
    } finally synth.close()
  }
}
