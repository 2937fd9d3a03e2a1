/*
 * Parses the text form of WIN data, where a timestamp line of seven words (two-digit year, month,
 * day, hour, minute, second, channel count) is followed by that many channel lines, each holding a
 * hex channel number, a sample count and the samples. Channels listed in chMap are decoded,
 * converted to physical units and added to the packet for that timestamp. The packet goes into a
 * TreeMap once its block is complete, so results come out in time order. Line problems are
 * collected and shown once in a warning dialog; an exception shows an error dialog and returns
 * null.
 */
package PrileRio;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.stage.Window;

public class WinTxtFile {

    /**
     * Parent window for the dialogs; null when the no-argument constructor is used.
     */
    Window owner;

    public WinTxtFile() {
        owner = null;
    }

    public WinTxtFile(Window owner_window) {
        owner = owner_window;
    }

    public List<WinSecPacket> Read(String fname, Charset cs, Map<Integer, ? extends WinChannel> chMap) {
        return Read(owner, fname, cs, chMap);
    }

    public List<WinSecPacket> Read(Window owner_window, String fname, Charset cs, Map<Integer, ? extends WinChannel> chMap) {
        String line;        //WIN text format file (one line)
        String words[];     //one line splited by white space
        String errstr = ""; //Warning output string
        int cnt;            //line number count
        boolean timeState;  //branch time stamp line / channel data line
        int chnum;          //number of channels on time stamp line
        int chcnt;          //read channel count per time stamp

        int ch;             //channel number on channel data line
        int hz;             //hz number on channel data line

        WinSecPacket wsp = null;
        TreeMap<LocalDateTime, WinSecPacket> map;
        map = new TreeMap<>();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(fname), cs)) {
            cnt = 0;
            timeState = true;
            chnum = 0;
            chcnt = 0;
            while ((line = br.readLine()) != null) {
                cnt++;
                //コメント行の時飛ばす
                if (!line.isEmpty() && line.charAt(0) == '#') {
                    continue;
                }
                //タブを半角スペースに変換
                line = line.replaceAll("\t", " ");
                //前後の半角スペース削除
                line = line.trim();
                //空行の時飛ばす
                if (line.isEmpty()) {
                    continue;
                }
                //１つ以上の半角スペースで分割
                words = line.split("[\\s]+");
                // timeState chooses between expecting a timestamp line and expecting channel
                // lines; it becomes false only after a valid timestamp and a channel count from 1
                // to 65534.
                if (timeState) {
                    //時刻の行
                    if (words.length != 7) {
                        errstr += String.valueOf(cnt) + " line format error.\n";
                        continue;
                    }
                    //WINデータ
                    wsp = new WinSecPacket();
                    wsp.timestamp = parseTimeStamp(words);
                    if (wsp.timestamp == null) {
                        errstr += String.valueOf(cnt) + " line wrong timestamp.\n";
                        continue;
                    }
                    //チャンネル数
                    chnum = 0;
                    try {
                        chnum = Integer.parseInt(words[6]);
                    } catch (NumberFormatException e) {
                    }
                    if (chnum > 0 && chnum < 65535) {
                        chcnt = 0;
                        timeState = false;
                    } else {
                        // With a bad count the reader stays in timestamp mode and tries the next
                        // line as a new timestamp.
                        errstr += String.valueOf(cnt) + " line wrong channel count.\n";
                    }
                } else {
                    //チャンネルデータの行
                    if (words.length < 3) {
                        errstr += String.valueOf(cnt) + " line format error.\n";
                        continue;
                    } else {
                        //チャンネル番号
                        ch = -1;
                        try {
                            ch = Integer.parseInt(words[0], 16);
                        } catch (NumberFormatException e) {
                            errstr += String.valueOf(cnt) + " line wrong channel number.\n";
                        }
                        hz = 0;
                        try {
                            hz = Integer.parseInt(words[1]);
                        } catch (NumberFormatException e) {
                        }
                        // The sample count must equal the number of words after the first two and
                        // lie in 1..4095.
                        if ((words.length - 2) != hz) {
                            errstr += String.valueOf(cnt) + " line channel format error.\n";
                        } else if (hz > 0 && hz <= 4095) {
                            // Channels missing from chMap, including -1 from an unparsable number,
                            // are skipped without a warning.
                            if (chMap.containsKey(ch)) {
                                WinChData wch = new WinChData(ch, hz);
                                if (!wch.WinDecode(words, 2)) {
                                    errstr += String.valueOf(cnt) + " line channel format error.\n";
                                } else {
                                    if (wsp != null) {
                                        //physical convert
                                        wch.PhyConvert(chMap.get(ch));
                                        wsp.mapData.put(ch, wch);
                                    }
                                }
                            }
                        } else {
                            errstr += String.valueOf(cnt) + " line wrong hz.\n";
                        }
                    }
                    // Every channel line counts toward the block, even a rejected or skipped one,
                    // so one bad line does not shift later blocks.
                    chcnt++;
                    if (chcnt == chnum) {
                        // A block with no kept channels is dropped, and a later block with the
                        // same timestamp replaces an earlier one in the map. A file that ends in
                        // the middle of a block loses that block.
                        if (!wsp.mapData.isEmpty()) {
                            //get data of one second
                            map.put(wsp.timestamp, wsp);
                        }
                        timeState = true;
                    }
                }
            }

        } catch (Exception e) {
            FxUtils.ErrorDialog(owner_window, "WIN Text File", "Read error. " + e.getMessage());
            return null;
        }

        if (!errstr.isEmpty()) {
            FxUtils.WarningDialog(owner_window, "Read WIN Text File", errstr);
        }
        return new ArrayList<>(map.values());
    }

    private LocalDateTime parseTimeStamp(String[] buf) {
        int ts[] = new int[6];

        for (int i = 0; i < 6; i++) {
            try {
                ts[i] = Integer.parseInt(buf[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Two-digit years below 70 map to the 2000s and the rest to the 1900s: 24 gives 2024, 95
        // gives 1995.
        if (ts[0] < 70) {
            ts[0] += 2000;
        } else {
            ts[0] += 1900;
        }
        // Out-of-range fields such as month 13 make LocalDateTime.of throw, which yields null.
        try {
            return LocalDateTime.of(ts[0], ts[1], ts[2], ts[3], ts[4], ts[5]);
        } catch (Exception e) {
            return null;
        }
    }
}
