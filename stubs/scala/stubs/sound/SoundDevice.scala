// A stand-in for a sound device, for the tests and the start command only (never in the main jar):
// machines without a sound card have no line in javax.sound.sampled. Its line takes samples at a
// sound card's pace and, when the system property stubs.audio.dir names a folder, saves the sound of
// each line there as a WAV file when the line closes.
package stubs.sound

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled._
import javax.sound.sampled.AudioSystem.NOT_SPECIFIED

/** Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider. */
class SoundDeviceProvider extends spi.MixerProvider {
  def getMixerInfo: Array[Mixer.Info] = Array(SoundDeviceMixer.getMixerInfo)
  def getMixer(info: Mixer.Info): Mixer =
    if (info == null || info == SoundDeviceMixer.getMixerInfo) SoundDeviceMixer
    else throw new IllegalArgumentException("no mixer " + info)
}

object SoundDeviceMixer extends Mixer {
  private val info = new Mixer.Info("Stand-in sound device", "tests", "saves its sound as WAV files", "1") {}
  /** Signed 16-bit little-endian samples, at any rate and with any number of channels. */
  private val lineInfo = new DataLine.Info(classOf[SourceDataLine],
    Array(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NOT_SPECIFIED, 16, NOT_SPECIFIED,
      NOT_SPECIFIED, NOT_SPECIFIED, false)), NOT_SPECIFIED, NOT_SPECIFIED)
  private[sound] val count = new AtomicInteger

  def getMixerInfo: Mixer.Info = info
  def getSourceLineInfo: Array[Line.Info] = Array(lineInfo)
  def getTargetLineInfo: Array[Line.Info] = Array()
  def getSourceLineInfo(i: Line.Info): Array[Line.Info] = if (isLineSupported(i)) Array(lineInfo) else Array()
  def getTargetLineInfo(i: Line.Info): Array[Line.Info] = Array()
  def isLineSupported(i: Line.Info): Boolean = i.matches(lineInfo)
  def getLine(i: Line.Info): Line =
    if (isLineSupported(i)) new SoundDeviceLine(lineInfo) else throw new IllegalArgumentException("no line " + i)
  def getMaxLines(i: Line.Info): Int = if (isLineSupported(i)) NOT_SPECIFIED else 0
  def getSourceLines: Array[Line] = Array()
  def getTargetLines: Array[Line] = Array()
  def synchronize(lines: Array[Line], maintainSync: Boolean): Unit = throw new IllegalArgumentException
  def unsynchronize(lines: Array[Line]): Unit = ()
  def isSynchronizationSupported(lines: Array[Line], maintainSync: Boolean) = false
  def getLineInfo: Line.Info = new Line.Info(classOf[Mixer])
  def open(): Unit = ()
  def close(): Unit = ()
  def isOpen = true
  def getControls: Array[Control] = Array()
  def isControlSupported(t: Control.Type) = false
  def getControl(t: Control.Type): Control = throw new IllegalArgumentException("no control " + t)
  def addLineListener(l: LineListener): Unit = ()
  def removeLineListener(l: LineListener): Unit = ()
}

/** Frames count as played as the time passes while the line runs, at the format's frame rate. */
class SoundDeviceLine(info: DataLine.Info) extends SourceDataLine {
  private var format = new AudioFormat(44100, 16, 2, true, false)
  private var bufferSize = 0
  private var opened = false
  private var running = false
  private val data = new ByteArrayOutputStream
  private var written = 0L
  private var played = 0.0
  private var clock = 0L

  private def advance(): Unit = {
    val now = System.nanoTime
    if (running) played = math.min(written.toDouble, played + (now - clock) * format.getFrameRate / 1e9)
    clock = now
  }
  private def queued: Int = ((written - played.toLong) * format.getFrameSize).toInt

  def open(f: AudioFormat, size: Int): Unit = synchronized {
    if (!info.isFormatSupported(f)) throw new IllegalArgumentException("unsupported format " + f)
    format = f
    // Half a second when the size is not given.
    val frames = if (size > 0) size / f.getFrameSize else (f.getFrameRate / 2).toInt
    bufferSize = frames.max(1) * f.getFrameSize
    data.reset(); written = 0; played = 0; opened = true
  }
  def open(f: AudioFormat): Unit = open(f, NOT_SPECIFIED)
  def open(): Unit = open(format)

  def write(b: Array[Byte], off: Int, len: Int): Int = synchronized {
    val n = len - len % format.getFrameSize
    var done = 0
    while (opened && done < n) {
      advance()
      val k = math.min(bufferSize - queued, n - done)
      if (k > 0) { data.write(b, off + done, k); written += k / format.getFrameSize; done += k }
      else wait(2)
    }
    done
  }
  def drain(): Unit = synchronized { while (opened && running && played < written) { wait(2); advance() } }
  def flush(): Unit = synchronized {
    advance()
    val kept = data.toByteArray.take(played.toInt * format.getFrameSize)
    data.reset(); data.write(kept); written = played.toLong; played = written
  }
  def start(): Unit = synchronized { advance(); running = true }
  def stop(): Unit = synchronized { advance(); running = false }

  /** Saves the frames played so far, as a real card would have sounded them. */
  def close(): Unit = synchronized {
    if (opened) {
      advance(); opened = false; running = false; notifyAll()
      val dir = System.getProperty("stubs.audio.dir")
      if (dir != null) {
        new File(dir).mkdirs()
        val frames = played.toLong
        val sound = new ByteArrayInputStream(data.toByteArray, 0, (frames * format.getFrameSize).toInt)
        AudioSystem.write(new AudioInputStream(sound, format, frames), AudioFileFormat.Type.WAVE,
          new File(dir, "line-%04d.wav".format(SoundDeviceMixer.count.incrementAndGet)))
      }
    }
  }
  def isOpen: Boolean = opened
  def isRunning: Boolean = running
  def isActive: Boolean = synchronized { advance(); running && played < written }
  def getFormat: AudioFormat = format
  def getBufferSize: Int = bufferSize
  def available: Int = synchronized { advance(); bufferSize - queued }
  def getFramePosition: Int = getLongFramePosition.toInt
  def getLongFramePosition: Long = synchronized { advance(); played.toLong }
  def getMicrosecondPosition: Long = (getLongFramePosition * 1e6 / format.getFrameRate).toLong
  def getLevel: Float = NOT_SPECIFIED
  def getLineInfo: Line.Info = info
  def getControls: Array[Control] = Array()
  def isControlSupported(t: Control.Type) = false
  def getControl(t: Control.Type): Control = throw new IllegalArgumentException("no control " + t)
  def addLineListener(l: LineListener): Unit = ()
  def removeLineListener(l: LineListener): Unit = ()
}
