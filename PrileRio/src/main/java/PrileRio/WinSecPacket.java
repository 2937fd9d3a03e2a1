package PrileRio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * 一秒毎のWINデータ（データ時刻＋一秒分のデータ） 接続(ch)ごとにWINチャンネルデータクラス（一秒分)をつなげる
 */
public class WinSecPacket
{

    public LocalDateTime timestamp = null;
    public HashMap<Integer, WinChData> mapData = new HashMap<>();

    /**
     * Decodes WIN data
     *
     * @param buf : Byte Buffer
     * @param chMap : Channel list for decording
     * @return true if successful, false if failed
     */
    public boolean ofWinPacket(ByteBuffer buf, Map<Integer, ? extends WinChannel> chMap)
    {
        try
        {
            int ch;         //channel number
            int hz;         //sampling rate
            int cmp;        //compression method
            int itmp;
            int len;        //buffer read length for debug
            int dlen;       //buffer move length
            byte stmp[] = new byte[2];

            // Header fields are read big-endian.
            buf.order(ByteOrder.BIG_ENDIAN);
            byte bcddate[] = new byte[6];
            //get packet timestamp
            buf.get(bcddate);
            timestamp = ScUtils.BcdToLocalDateTime(bcddate);

            // len counts consumed bytes and is compared with limit(), so the buffer must start at
            // position 0.
            len = 6;
            while (len < buf.limit())
            {
                //get channel number
                buf.get(stmp);
                ch = ScUtils.ConvertByteToInt(stmp);
                //get sampling rate
                buf.get(stmp);
                // Four header bytes: the channel number and the cmp/rate word.
                len += 4;
                itmp = ScUtils.ConvertByteToInt(stmp);
                // The top 4 bits give cmp and the low 12 give hz; 0x2064 gives cmp 2, hz 100.
                cmp = (itmp >> 12) & 0xf;
                hz = itmp & 0xfff;
                //data length by compression method
                switch (cmp)
                {
                    case 0:
                        // With hz 100 this is 4 + 50 = 54 bytes.
                        dlen = 4 + (hz >> 1);
                        break;
                    default:
                        // With hz 100 and cmp 2 this is 4 + 99 * 2 = 202 bytes.
                        dlen = 4 + (hz - 1) * cmp;
                        break;
                }
                // A null chMap decodes every channel without physical conversion.
                if (hz == 0 || (chMap != null && !chMap.containsKey(ch)))
                {
                    //skip this channel
                    buf.get(new byte[dlen]);
                    len += dlen;
                    continue;
                }
                WinChData wch = new WinChData(ch, hz);
                // A length mismatch aborts the packet, but channels already put in mapData remain.
                if (wch.WinDecode(buf, cmp) != dlen)
                {
                    System.out.println("WinSecPacket decord length error : " + timestamp + " ch=" + ch + " hz=" + hz + " len=" + len);
                    return false;
                }
                len += dlen;
                if (chMap != null)
                {
                    //physical convert
                    wch.PhyConvert(chMap.get(ch));
                }
                // A repeated channel number replaces the earlier block.
                mapData.put(ch, wch);
            }
            return true;

        } catch (Exception e)
        {
            // Truncated data ends here through the BufferUnderflowException thrown by get.
            System.out.println("WinSecPacket:" + e.getMessage());
        }
        return false;
    }

    /**
     * Decoding WIN data
     *
     * @param winbuff : WIN data (byte array)
     * @param chMap : Channel list for decording
     * @return true if successful, false if failed
     */
    public boolean ofWinPacket(byte winbuff[], Map<Integer, ? extends WinChannel> chMap)
    {
        ByteBuffer buf = ByteBuffer.wrap(winbuff);
        return ofWinPacket(buf, chMap);
    }
}
