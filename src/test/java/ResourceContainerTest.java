/*
 * Builds resource containers in memory and checks that GameCanvas.readResourceBytes returns one
 * entry by its index, or null when the bytes run out. Each container is a short entry count, one
 * int end offset per entry, then all entries back to back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The resource container that every sprite, table and map of the game is read from. */
public class ResourceContainerTest {

  /**
   * End offsets add up from zero, so entries of 3 and 5 bytes get offsets 3 and 8, and entry k
   * spans from offset k-1 (or 0) to offset k.
   */
  private static DataInputStream container(byte[]... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(entries.length);
    int end = 0;
    for (byte[] entry : entries) {
      end += entry.length;
      out.writeInt(end);
    }
    for (byte[] entry : entries) {
      out.write(entry);
    }
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void readsEachEntryBetweenTheEndOffsets() throws IOException {
    byte[] first = { 1, 2, 3 };
    byte[] second = { 9, 8, 7, 6, 5 };
    assertArrayEquals(first, GameCanvas.readResourceBytes(container(first, second), 0));
    assertArrayEquals(second, GameCanvas.readResourceBytes(container(first, second), 1));
  }

  @Test
  public void aTruncatedEntryGivesNull() throws IOException {
    // Count 1 and end offset 10, but only two entry bytes follow.
    byte[] bytes = { 0, 1, 0, 0, 0, 10, 1, 2 };
    assertNull(GameCanvas.readResourceBytes(new DataInputStream(new ByteArrayInputStream(bytes)), 0));
  }
}
