/*
 * Estimates how far an NTP server's clock is from the device clock using one SNTP exchange, and
 * caches the result. queryOffset sends a 48-byte client request stamped with local time to a
 * random pool server on UDP port 123, and the reply overwrites the same buffer. writeTimestamp and
 * readTimestamp convert between Unix milliseconds and NTP seconds-plus-fraction, and
 * validateResponse rejects unusable replies. On any Exception the previous cached offset is
 * returned.
 */
package app.logging;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.random.Random;

public final class NtpClient {
  public static final NtpClient INSTANCE = new NtpClient();
  public static final List<String> servers =
      CollectionsKt.listOf(
          "0.pool.ntp.org", "1.pool.ntp.org", "2.pool.ntp.org", "3.pool.ntp.org");
  /**
   * Last successful offset in milliseconds; it starts at 0 and is kept unchanged when a query
   * fails.
   */
  public static long cachedOffset;

  private NtpClient() {}

  public static long queryOffset() {
    Long l = null;
    String server = CollectionsKt.random(servers, Random.Default);
    try {
      DatagramSocket socket = new DatagramSocket();
      Throwable failure = null;
      long offset;
      try {
        InetSocketAddress address = new InetSocketAddress(server, 123);
        socket.connect(address);
        // If no reply arrives within 15 seconds, receive throws, and the cached offset is
        // returned.
        socket.setSoTimeout(15000);

        byte[] buffer = new byte[48];
        DatagramPacket request = new DatagramPacket(buffer, buffer.length, address);
        // LI 0, version 3, mode 3 (client)
        buffer[0] = 27;
        long t0 = System.currentTimeMillis();
        long t0elapsed = SystemClock.elapsedRealtime();
        writeTimestamp(buffer, 40, t0);
        socket.send(request);
        DatagramPacket response = new DatagramPacket(buffer, buffer.length);
        socket.receive(response);
        // Local receive time is t0 plus monotonic elapsed time, so a wall-clock change during the
        // exchange does not skew it.
        long t3 = SystemClock.elapsedRealtime() - t0elapsed + t0;

        int li = (buffer[0] >> 6) & 3;
        int mode = buffer[0] & 7;
        int stratum = buffer[1] & 0xFF;
        // The originate field echoes the request's transmit stamp, so t1 equals t0 apart from the
        // random low fraction bits.
        long t1 = readTimestamp(buffer, 24);
        long t2 = readTimestamp(buffer, 32);
        long t4 = readTimestamp(buffer, 40);
        validateResponse(li, mode, stratum, t4);
        // Worked example: t1=1000, t2=1600, t4=1610, t3=1200 gives (600+410)/2 = 505 ms, meaning
        // the server is ahead.
        offset = ((t2 - t1) + (t4 - t3)) / 2;
      } catch (Throwable t) {
        failure = t;
        // Rethrowing lets closeFinally close the socket with the failure attached, and the outer
        // catch then handles any Exception.
        throw t;
      } finally {
        CloseableKt.closeFinally(socket, failure);
      }
      l = offset;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // l stays null after a failure, so the old cache survives.
    cachedOffset = l != null ? l : cachedOffset;
    return cachedOffset;
  }

  private static void writeTimestamp(byte[] buffer, int offset, long millis) {
    if (millis == 0) {
      Arrays.fill(buffer, offset, offset + 8, (byte) 0);
      return;
    }
    long seconds = millis / 1000;
    // The millisecond remainder is scaled to 2^32 units; for example, 500 ms gives 0x80000000.
    long fraction = (millis - seconds * 1000) * 0x100000000L / 1000;
    // seconds between the NTP epoch (1900) and the Unix epoch (1970)
    long ntpSeconds = seconds + 2208988800L;
    buffer[offset] = (byte) (ntpSeconds >> 24);
    buffer[offset + 1] = (byte) (ntpSeconds >> 16);
    buffer[offset + 2] = (byte) (ntpSeconds >> 8);
    buffer[offset + 3] = (byte) (ntpSeconds);
    // low byte of the fraction is filled with random bits
    long jitter = (long) (Math.random() * 0xFF);
    // The low byte is replaced by a random value from 0 to 254.
    fraction = ((fraction) & 0xFFFFFF00L) | (jitter & 0xFF);
    buffer[offset + 4] = (byte) (fraction >> 24);
    buffer[offset + 5] = (byte) (fraction >> 16);
    buffer[offset + 6] = (byte) (fraction >> 8);
    buffer[offset + 7] = (byte) (fraction);
  }

  public static void validateResponse(int leapIndicator, int mode, int stratum, long txTime)
      throws Exception {
    // A leap indicator of 3 means unsynchronized. Only modes 4 and 5 and strata 1 to 15 pass, and
    // a zero transmit time is rejected.
    if (leapIndicator == 3) {
      throw new Exception("unsynchronized server");
    } else if (mode != 4 && mode != 5) {
      throw new Exception("untrusted mode: " + mode);
    } else if (stratum == 0 || stratum > 15) {
      throw new Exception("untrusted stratum: " + stratum);
    } else if (txTime == 0) {
      throw new Exception("zero transmitTime");
    }
  }

  public static long readTimestamp(byte[] buffer, int offset) {
    long seconds = readUInt32(buffer, offset);
    long fraction = readUInt32(buffer, offset + 4);
    // An all-zero timestamp maps to 0 instead of a pre-1970 time.
    return (seconds == 0 && fraction == 0)
        ? 0
        : (seconds - 2208988800L) * 1000 + (fraction * 1000L) / 0x100000000L;
  }

  public static long readUInt32(byte[] buffer, int offset) {
    int b1 = buffer[offset] & 0xFF;
    int b2 = buffer[offset + 1] & 0xFF;
    int b3 = buffer[offset + 2] & 0xFF;
    int b4 = buffer[offset + 3] & 0xFF;
    // Bytes are masked to 0..255. b1 is widened to long so a set top bit stays positive, and the
    // smaller shifts fit in int.
    return (((long) b1) << 24) + (b2 << 16) + (b3 << 8) + b4;
  }
}
