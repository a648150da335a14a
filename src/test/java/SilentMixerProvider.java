/*
 * Offers one mixer, built as a proxy that answers Mixer calls by method name: it supports only
 * SourceDataLine, hands out lines made by line, and answers the other calls with the zero-like
 * defaults of empty. Each line keeps its own format, open flag and frame count. A write adds its
 * frames to the count and sleeps for as long as they would take to play. It then reports every
 * byte as written, so a writer is paced as by a real device.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The test machine has no sound card. This mixer stands in for one: its output line takes the
 * host's MIDI synthesizer's samples at their real pace and discards them, so MMAPI players can
 * be created and started in the tests.
 */
public class SilentMixerProvider extends MixerProvider
{
	/**
	 * The braces make an anonymous subclass, needed because Mixer.Info's constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "discards its samples", "1") {};

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a)
			{
				String n = m.getName();
				if (n.equals("getMixerInfo")) return INFO;
				if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) a[0]).getLineClass() == SourceDataLine.class);
				if (n.equals("getLine")) return line((Line.Info) a[0]);
				// Only the no-argument overload is answered; the overload taking a Line.Info falls
				// through to empty and returns null.
				if (n.equals("getSourceLineInfo") && (a == null || a.length == 0)) return new Line.Info[] { new Line.Info(SourceDataLine.class) };
				return empty(m);
			}
		});
	}

	static SourceDataLine line(final Line.Info info)
	{
		return (SourceDataLine) Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class[] { SourceDataLine.class }, new InvocationHandler() {
			// Format until open is given one: 44100 Hz, 16-bit, stereo, signed, little-endian, so
			// a frame is 4 bytes.
			AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
			long frames;
			boolean open;

			public Object invoke(Object proxy, Method m, Object[] a) throws Exception
			{
				String n = m.getName();
				// An open without arguments keeps the current format.
				if (n.equals("open")) { if (a != null && a.length > 0) format = (AudioFormat) a[0]; open = true; return null; }
				if (n.equals("close")) { open = false; return null; }
				// Start and stop fall through to empty and change nothing, so a line counts as
				// running exactly while it is open.
				if (n.equals("isOpen") || n.equals("isActive") || n.equals("isRunning")) return Boolean.valueOf(open);
				if (n.equals("getFormat")) return format;
				if (n.equals("getLineInfo")) return info;
				// available never drops below 8192, so a writer checking it never waits for room.
				if (n.equals("getBufferSize") || n.equals("available")) return Integer.valueOf(8192);
				if (n.equals("getFramePosition")) return Integer.valueOf((int) frames);
				if (n.equals("getLongFramePosition")) return Long.valueOf(frames);
				// Worked example: 44100 frames at 44100 Hz give 1000000 microseconds.
				if (n.equals("getMicrosecondPosition")) return Long.valueOf((long) (frames * 1000000L / format.getFrameRate()));
				if (n.equals("getControls")) return new Control[0];
				if (n.equals("write"))
				{
					// a[2] is the byte count; 8192 bytes at 4 bytes a frame are 2048 frames, and
					// the sleep is 2048000 / 44100, truncated to 46 ms.
					int count = ((Integer) a[2]).intValue() / format.getFrameSize();
					frames += count;
					Thread.sleep((long) (count * 1000L / format.getFrameRate()));
					return a[2];
				}
				return empty(m);
			}
		});
	}

	/**
	 * Return values for unhandled calls are false for boolean and zero for int, long and float;
	 * void and object results get null.
	 */
	static Object empty(Method m)
	{
		Class r = m.getReturnType();
		if (r == boolean.class) return Boolean.FALSE;
		if (r == int.class) return Integer.valueOf(0);
		if (r == long.class) return Long.valueOf(0);
		if (r == float.class) return Float.valueOf(0);
		return null;
	}
}
