/*
 * Reads a binary WIN file as a series of records, each prefixed by a 4-byte big-endian length that
 * counts the prefix itself, and builds one WinSecPacket per record through ofWinPacket with the
 * channel table. Packets are collected in a TreeMap keyed by timestamp, so several records for the
 * same second merge into one packet and the returned list comes out in time order. Both buffers
 * are fields reused by every call.
 */
package PrileRio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WinFile {

    private final ByteBuffer sizebuf;
    private final ByteBuffer recbuf;

    public WinFile() {
        sizebuf = ByteBuffer.allocateDirect(4);
        // A record body longer than this buffer makes limit throw, and Read then returns null.
        recbuf = ByteBuffer.allocateDirect(32 * 1024 * 1024);
    }

    /**
     * isheap selects heap buffers instead of direct ones.
     */
    public WinFile(boolean isheap) {
        if (isheap) {
            sizebuf = ByteBuffer.allocate(4);
            recbuf = ByteBuffer.allocate(32 * 1024 * 1024);
        } else {
            sizebuf = ByteBuffer.allocateDirect(4);
            recbuf = ByteBuffer.allocateDirect(32 * 1024 * 1024);
        }
    }

    public List<WinSecPacket> Read(String fname, Map<Integer, ? extends WinChannel> chMap) {
        TreeMap<LocalDateTime, WinSecPacket> map;
        map = new TreeMap<>();
        // Up to three attempts, one second apart, when opening or reading raises a
        // FileSystemException; a missing file raises NoSuchFileException, a subclass, so it is
        // retried as well. Any other exception returns null at once.
        for (int i = 0; i < 3; i++) {
            try (SeekableByteChannel fc = Files.newByteChannel(Paths.get(fname), StandardOpenOption.READ)) {
                if (fc == null) {
                    System.out.println(fname + " not found.");
                    return null;
                }
                int fsize = (int) fc.size();
                WinSecPacket wsp;
                sizebuf.clear();
                while (true) {
                    // End of file, or fewer than four bytes left, ends the loop normally and
                    // returns what was read.
                    if (fc.read(sizebuf) != 4) {
                        break;
                    }
                    sizebuf.flip();
                    int len = sizebuf.order(ByteOrder.BIG_ENDIAN).getInt();
                    sizebuf.clear();
                    // A length above the file size or below 18 aborts the whole file with null,
                    // discarding records already read.
                    if (len > fsize || len < 18) {
                        System.out.println(fname + " record length error : " + len);
                        return null;
                    }
                    // The length includes its own 4-byte prefix, so only the rest is read into
                    // recbuf.
                    len -= 4;
                    recbuf.clear();
                    recbuf.limit(len);
                    if (fc.read(recbuf) != len) {
                        System.out.println(fname + " record read error : " + len);
                        return null;
                    }
                    recbuf.flip();
                    wsp = new WinSecPacket();
                    wsp.ofWinPacket(recbuf, chMap);
                    if (!wsp.mapData.isEmpty()) {
                        // A later record with the same timestamp adds its channels to the stored
                        // packet, replacing any channel already present.
                        if (map.containsKey(wsp.timestamp)) {
                            WinSecPacket tmp = map.get(wsp.timestamp);
                            for (WinChData wch : wsp.mapData.values()) {
                                tmp.mapData.put(wch.Ch, wch);
                            }
                        } else {
                            map.put(wsp.timestamp, wsp);
                        }
                    }
                }
                return new ArrayList<>(map.values());
            } catch (FileSystemException fe) {
                System.out.println(fname + " read error. " + fe.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            } catch (Exception e) {
                System.out.println(fname + " read error. " + e.getMessage());
                return null;
            }
        }
        // Reached only after three FileSystemException failures.
        return null;
    }
}
