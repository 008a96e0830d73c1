/*
 * Static helpers for 16-bit little-endian PCM at 11025 Hz: WAV header writing and patching,
 * byte/short/float conversion, channel duplication and downmixing, interpolated resampling and
 * small arithmetic. Call writeWavHeader first, append the audio, then call fixWavHeader to rewrite
 * the sizes from the file length. Scratch values live in static fields that every caller on every
 * thread shares.
 */
package com.torvonix;

import android.media.AudioFormat;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class WavUtils {

	private static String spaceToken = "__space__";
	
	/**
	 * Four-slot scratch for one little-endian integer, reused by each header write and patch.
	 */
	private static int[] intBuffer = new int[4];
	private static byte[] byteBuffer = new byte[4];
	
	public static File toFile(String filename) {
		return new File(filename);
	}
	
	/**
	 * Adds a missing leading '/' and '.ogg', e.g. "rec" gives "/rec.ogg" and "/a.ogg" is returned
	 * unchanged.
	 */
	public static String oggPath(String filenameWithoutExt) {
		if (!filenameWithoutExt.startsWith("/")) {
			filenameWithoutExt = "/" + filenameWithoutExt;
		}
		if (!filenameWithoutExt.endsWith(".ogg")) {
			filenameWithoutExt += ".ogg";
		}
		return filenameWithoutExt;
	}
	
	public static String wavPath(String filenameWithoutExt) {
		if (!filenameWithoutExt.startsWith("/")) {
			filenameWithoutExt = "/" + filenameWithoutExt;
		}
		if (!filenameWithoutExt.endsWith(".wav")) {
			filenameWithoutExt += ".wav";
		}
		return filenameWithoutExt;
	}

	/**
	 * Writes 44 bytes: PCM format 1, one channel, 11025 Hz, byte rate 22050 (11025 × 1 channel × 2
	 * bytes), block align 2 and 16 bits. The RIFF size 36 and the data size 0 are placeholders
	 * that fixWavHeader replaces.
	 */
	public static void writeWavHeader(AudioSink sink,int sampleCount,int bitsPerSample,int channelCount) throws IOException {
		sink.write("RIFF".getBytes(),0,4);
		writeIntLE(36,4,byteBuffer);
		sink.write(byteBuffer,0,4);
		sink.write("WAVE".getBytes(),0,4);
		sink.write("fmt ".getBytes(),0,4);
		writeIntLE(16,4,byteBuffer);
		sink.write(byteBuffer,0,4);
		writeIntLE(1,2,byteBuffer);
		sink.write(byteBuffer,0,2);
		writeIntLE(1,2,byteBuffer);
		sink.write(byteBuffer,0,2);
		writeIntLE(11025,4,byteBuffer);
		sink.write(byteBuffer,0,4);
		writeIntLE(22050,4,byteBuffer);
		sink.write(byteBuffer,0,4);
		writeIntLE(2,2,byteBuffer);
		sink.write(byteBuffer,0,2);
		writeIntLE(16,2,byteBuffer);
		sink.write(byteBuffer,0,2);
		sink.write("data".getBytes(),0,4);
		writeIntLE(0,4,byteBuffer);
		sink.write(byteBuffer,0,4);
	}
	
	/**
	 * Low byte first, e.g. 11025 (0x2B11) with 4 bytes gives 0x11, 0x2B, 0x00, 0x00; only the
	 * first numBytes entries of buf change.
	 */
	private static void writeIntLE(int v,int numBytes,byte[]buf) {
		int i;
		for (i=0; i<numBytes; i++) {
			buf[i] = (byte) (v & 0xff);
			v >>= 8;
		}
	}

	public static void writeIntsLE(int v,int numBytes,int[] buf) {
		int i;
		for (i=0; i<numBytes; i++) {
			buf[i] = (v & 0xff);
			v >>= 8;
		}
	}

	public static void writeIntBytes(OutputStream os,int numBytes,int[] buf) throws IOException {
		int i;
		for (i=0; i<numBytes; i++) {
			os.write(buf[i]);
		}
	}
	
	public static void writeIntBytesToFile(RandomAccessFile raf,int numBytes,int[] buf) throws IOException {
		int i;
		for (i=0; i<4; i++) {
			raf.write(buf[i]);
		}
	}

	/**
	 * Assumes the 44-byte header: audio length is file length minus 44, written at offset 40, and
	 * offset 4 gets that plus 36. A 22094-byte file gives 22050 and 22086; the int cast holds only
	 * below 2 GiB.
	 */
	public static void fixWavHeader(File wavFile) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(wavFile,"rw");
		int len = (int) raf.length();
		int totalAudioLen = len - 44;
		int totalDataLen = totalAudioLen + 36;
		raf.seek(4);
		writeIntsLE(totalDataLen,4,intBuffer);
		writeIntBytesToFile(raf,4,intBuffer);
		raf.seek(40);
		writeIntsLE(totalAudioLen,4,intBuffer);
		writeIntBytesToFile(raf,4,intBuffer);
		raf.close();
	}

	public static long availableSpaceMb() {
        String path = Environment.getExternalStorageDirectory().getPath();
        final StatFs stats = new StatFs(path);
        // Block size and count are widened to long before multiplying, so large volumes do not
        // overflow int. The division rounds down, e.g. 4096-byte blocks × 300000 free = 1228800000
        // bytes = 1171 MB.
        final long blockSizeBytes = stats.getBlockSize();
        final long availableBlocks = stats.getAvailableBlocks();
        final long availableBytes = blockSizeBytes * availableBlocks;
        final long availableSpaceMb = availableBytes / (1024 * 1024);
        return availableSpaceMb;
	}
	
	public static void copyFloats(float[] src,int startSrc,float[] dest,int startDest,int numFloats) {
		for (int i=0;i<numFloats;i++) {
			dest[startDest++] = src[startSrc++];  
		} 
	}

	public static void copyFloats(float[] src,float[] dest,int numFloats) {
		WavUtils.copyFloats(src,0,dest,0,numFloats);
	}
	
	public static void copyBytes(byte[] src,int startSrc,byte[] dest,int startDest,int numBytes) {
		for (int i=0;i<numBytes;i++) {
			dest[startDest++] = src[startSrc++];  
		} 
	}
	
	public static int channelConfig(int channelCount) {
		return (channelCount==2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
	}

	public static int sampleRate() {
		return 11025;
	}
	
	/**
	 * Returns buf itself when it is large enough; otherwise returns a new zeroed array, and the
	 * old contents are not copied.
	 */
	public static byte[] ensureCapacity(byte[] buf,int numBytes) {
		if ((buf==null)||(buf.length<numBytes)) {
			buf = new byte[numBytes];
		}
		return buf;
	}
	
	/**
	 * Reads byteCount/2 signed low-byte-first samples from buf[0], ignoring an odd trailing byte,
	 * and writes them from outBuf[startOff]. Dividing by 32768 maps bytes 0x00, 0x80 to -1.0.
	 */
	public static int pcm16ToFloat(byte[] buf,int byteCount,float[] outBuf,int startOff) {
		int count = 0; 
		for (int i=0; i<byteCount/2; i++) {
			int b1 = buf[i*2+0]; if (b1<0) b1 = 256 + b1;
			int b2 = buf[i*2+1]; if (b2<0) b2 = 256 + b2;
			int z = b1 + (b2 << 8);
			if (z>32767) z = z - 65536;
			final float x = z / 32768.0f;
			outBuf[startOff+i] = x;
			count++; 
		}
		return count;
	}
	
	public static int pcm16ToShorts(byte[] buf,int byteCount,short[] out,int startOff) {
		int count = 0; 
		for (int i=0; i<byteCount/2; i++) {
			int b1 = buf[i*2+0]; if (b1<0) b1 = 256 + b1;
			int b2 = buf[i*2+1]; if (b2<0) b2 = 256 + b2;
			int z = b1 + (b2 << 8);
			if (z>32767) {
				z = z - 65536;
			}
			out[startOff + i] = (short) z;
			count++; 
		}
		return count;
	}
	
	/**
	 * Both bytes are made unsigned before combining, e.g. 0xFF, 0x7F gives 32767 and 0x00, 0x80
	 * gives -32768.
	 */
	public static short combineLittleEndian(byte b1,byte b2) {
		int z;
		if (b1>=0) {
			z = b1;
		} else {
			z = b1+256;
		}
		if (b2>=0) {
			z += (b2<<8);
		} else {
			z += (b2+256)<<8;
		}
		if (z>32767) {
			z = z - 65536;
		}
		return (short) z;
	}
	
	/**
	 * Repeats each 2-byte sample as left then right, reading from buf[startOff] and writing from
	 * outBuf[0]; returns 2 × byteCount bytes.
	 */
	public static int monoToStereo(byte[] buf,int startOff,int byteCount,byte[] outBuf) {
		int outIx = 0;
		for (int i=0; i<byteCount; i+=2) {
			byte b1 = buf[startOff++];
			byte b2 = buf[startOff++];
			outBuf[outIx+0] = b1;
			outBuf[outIx+1] = b2;
			outBuf[outIx+2] = b1;
			outBuf[outIx+3] = b2;
			outIx += 4; 
		}
		return outIx; 
	}
	
	/**
	 * Each frame of channelCount samples becomes one sample: their sum, divided with truncation
	 * toward zero, e.g. 1000 and -3001 give -1000. Frames are read whole, so byteCount is taken as
	 * a multiple of 2 × channelCount; returns byteCount / channelCount bytes.
	 */
	public static int downmixAverage(byte[] inBuf,byte[] outBuf,int byteCount,int channelCount) {
		int outIx = 0, byteIx = 0;
		while (byteIx<byteCount) {
			int avg = 0; 
			for (int j=0; j<channelCount; j++) {
				byte b1 = inBuf[byteIx++];
				byte b2 = inBuf[byteIx++];
				short s = WavUtils.combineLittleEndian(b1,b2);
				avg += s; 
			}
			avg /= channelCount; 
			short s = (short) avg;
			outBuf[outIx++] = (byte) (s & 0x00ff);
			outBuf[outIx++] = (byte) ((s & 0xff00) >> 8); 
		}	
		return outIx; 
	}
	
	/**
	 * Scales by 32768, rounds and clamps to [-32768, 32767], so 1.0 gives 32767. Negatives get
	 * 65536 added for their two's-complement bytes, e.g. -0.5 gives 49152, written as 0x00, 0xC0.
	 */
	public static int floatToPcm16(float[] buf,int sampleCount,byte[] out) {
		int outIx = 0;
		for (int i=0; i<sampleCount; i++) {
			float v = buf[i];
			v *= 32768f;
			int z = Math.round(v);
			if (z<-32768) z = -32768;
			if (z>32767) z = 32767;
			if (z<0) z += 65536;
			byte b1 = (byte) (z & 255);
			byte b2 = (byte) ((z & 65280) >> 8);
			out[outIx+0] = b1;
			out[outIx+1] = b2;
			outIx+=2; 
		}
		return outIx; 
	}
	
	public static int floatToPcm16Quad(float[] buf,int sampleCount,byte[] out) {
		int outIx = 0;
		for (int i=0; i<sampleCount; i++) {
			float v = buf[i];
			v *= 32768f;
			int z = Math.round(v);
			if (z<-32768) z = -32768;
			if (z>32767) z = 32767;
			if (z<0) z += 65536;
			byte b1 = (byte) (z & 255);
			byte b2 = (byte) ((z & 65280) >> 8);
			out[outIx+0] = b1;
			out[outIx+1] = b2;
			out[outIx+2] = b1;
			out[outIx+3] = b2;
			out[outIx+4] = b1;
			out[outIx+5] = b2;
			out[outIx+6] = b1;
			out[outIx+7] = b2;
			outIx+=8;
		}
		return outIx; 
	}
	
	/**
	 * As floatToPcm16, but each sample is written twice as left and right, 4 bytes per sample.
	 */
	public static int floatToPcm16Stereo(float[] buf,int sampleCount,byte[] out) {
		int outIx = 0;
		for (int i=0; i<sampleCount; i++) {
			float v = buf[i];
			v *= 32768f;
			int z = Math.round(v);
			if (z<-32768) z = -32768;
			if (z>32767) z = 32767;
			if (z<0) z += 65536;
			byte b1 = (byte) (z & 255);
			byte b2 = (byte) ((z & 65280) >> 8);
			out[outIx+0] = b1;
			out[outIx+1] = b2;
			out[outIx+2] = b1;
			out[outIx+3] = b2;
			outIx+=4;
		}
		return outIx; 
	}
	
	/**
	 * Checks about divisions evenly spaced samples rather than all of them: 1000 samples with
	 * divisions 10 checks indices 0, 100, … 900. Returns the largest magnitude divided by 32768.
	 */
	public static float peakLevel(byte[] buf,int startOff,int byteCount,int divisions) {
		if (divisions<=0) {
			return 0f; 
		}
		final int numSamples = byteCount/2; 
		int divStep = numSamples/divisions;
		if (divStep<=0) {
			divStep = 1;
		}
		float max = 0.0f; 
		for (int i=0; i<numSamples; i+=divStep) {
			int b1 = buf[startOff+2*i]; if (b1<0) b1 = 256 + b1;
			int b2 = buf[startOff+2*i+1]; if (b2<0) b2 = 256 + b2;
			int z = b1 + (b2 << 8);
			if (z>32767) z = z - 65536;
			max = Math.max(Math.abs(z),max); 
		}
		max /= 32768.0f;
		return max; 
	}
	
	public static int readUnsignedShort(byte[] buf,int startOff) {
		int val = 0;
		int mul = 1;
		for (int i=startOff; i<startOff+2; i++) {
			if (buf[i]>=0) {
				val += buf[i]*mul;
			} else {
				val += (buf[i]+256)*mul;
			}
			mul *= 256; 
		}
		return val;  
	}
	
	/**
	 * When the top byte is 0x80 or more, the sum wraps in int arithmetic to the signed value, e.g.
	 * FF FF FF FF gives -1.
	 */
	public static int readInt(byte[] buf,int startOff) {
		int val = 0;
		int mul = 1;
		for (int i=startOff; i<startOff+4; i++) {
			if (buf[i]>=0) {
				val += buf[i]*mul;
			} else {
				val += (buf[i]+256)*mul;
			}
			mul *= 256; 
		}
		return val;  
	}
	
	/**
	 * Euclid's algorithm, e.g. gcd(48000, 44100) = 300; gcd(a, 0) = a.
	 */
	public static int gcd(int a,int b) {
	    while (b != 0) {
	       int c = b;
	       b = a % b;
	       a = c;
	    }
	    return a;
	}
	
	/**
	 * i counts in 1/factor of an input sample and advances by step per output, so output rate =
	 * input rate × factor / step. Each output interpolates linearly between samples i/factor and
	 * the next, clamped to the last. With 3 samples, factor 2 and step 1 it returns 12 bytes. step
	 * must be positive; 0 samples returns 0.
	 */
	public static int resamplePcm16(byte[] inBuf,byte[] outBuf,int inSampleCount,int step,int factor) {
		int countOut = 0;
		int i = 0; 
		while (true) {
			final int i2  = i / factor;
			final int imo = i % factor;
			int i3 = i2 + 1;
			if (i3>=inSampleCount) {
				i3 = inSampleCount - 1;
			}
			if (i2>=inSampleCount) {
				return countOut*2;  // count of bytes
			}
	        final int s1 = (inBuf[i2*2+1] << 8) + (inBuf[i2*2+0] & 0xff);
	        final int s2 = (inBuf[i3*2+1] << 8) + (inBuf[i3*2+0] & 0xff);
	        final short ss = (short) ((s2-s1)*imo/factor+s1);
	        outBuf[countOut*2+0] = (byte) (ss & 0x00ff);  // little-endian
	        outBuf[countOut*2+1] = (byte) (ss >> 8);
	        countOut++;
	        i += step;
		}
	}
	
	/**
	 * Float variant writes from outBuf[startOut] and returns the samples written.
	 */
	public static int resampleFloats(float[] inBuf,float[] outBuf,int inSampleCount,int step,int factor,int startOut) {
		int countOut = 0;
		int i = 0; 
		while (true) {
			final int i2  = i / factor;
			final int imo = i % factor;
			int i3 = i2 + 1;
			if (i3>=inSampleCount) {
				i3 = inSampleCount - 1;
			}
			if (i2>=inSampleCount) {
				break; 
			}
	        final float v1 = inBuf[i2+0];
	        final float v2 = inBuf[i3+0];
	        outBuf[startOut+countOut] = (v2-v1)*imo/factor + v1;
	        countOut++;
	        i+=step;
		}
		return countOut;
	}
	
	public static int alignDown(int n,int alignment) {
		return (n/alignment)*alignment;
	}
	
	public static int alignUp(int n,int alignment) {
		alignment = Math.abs(alignment);
		// With 4, 5 gives 8 and 8 stays 8.
		return (((n + (alignment - 1))/alignment)*alignment);
	} 
	
	/**
	 * count is an end index, not a length: startOff 10 and count 15 clear five entries.
	 */
	public static void fillSilence(float[] buf,int startOff,int count,float value) {
		for (int i=startOff; i<count; i++) {
			buf[i] = 0f; 
		}
	}
	
	private static float cubicD = 0f;
	
	private static float cubicE = 0f;
	
	/**
	 * Catmull-Rom spline through p1 at t 0 and p2 at t 1, shaped by p0 and p3; the intermediate
	 * terms are held in the static cubicD and cubicE fields.
	 */
	public static float cubicInterpolate(float t,float p0,float p1,float p2,float p3) {
		cubicD = p2 + p2 + p2;
		cubicE = p1 + p1 + p1;
	    return 0.5f * t * ((p2 - p0) + ((cubicD + p2 + p0 + p0) - (cubicE + p1 + p1) - p3 + (cubicE - cubicD - p0 + p3) * t) * t) + p1;
	}
	
	private static float density = 0f; 

	private static float dpi = 0f;
	
	/**
	 * dpi is density × 160, e.g. 1.5 gives 240.
	 */
	public static void setDensity(float density) {
		WavUtils.density = density;
		WavUtils.dpi = density * 160.0f;
	}
	
}
