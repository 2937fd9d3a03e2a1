/*
 * Holds one second of samples for one channel and derives statistics from them: the indices of the
 * overall maximum and minimum, the sum, the median, and, when there are at least 20 samples, the
 * largest, smallest and last index in each of five consecutive segments. Samples come either from
 * a binary record, where the first value is absolute and each later one adds a signed difference
 * of a chosen byte width, or from the words of a text line. Both paths produce the same
 * statistics; the text path gets them by calling CalcMaxMin. PhyConvert scales the samples and
 * statistics together, so it belongs after decoding.
 */
package PrileRio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class WinChData
{

    /**
     * Indices into Data of the largest, smallest and final sample of one segment.
     */
    public class MonData
    {

        public int MaxIdx;
        public int MinIdx;
        public int LastIdx;
    }

    public int Ch = 65535;                          //チャンネル番号
    public int Hz = 0;                              //サンプリング周波数
    public double Data[] = null;                    //データ
    /**
     * Indices into Data, not values; because the comparisons are strict, ties keep the earliest
     * index.
     */
    public int MaxIdx = 0;
    public int MinIdx = 0;
    public MonData Mon[] = null;                    //モニタデータ
    /**
     * Samples per segment, ceil(Hz / 5); zero when no segments are kept.
     */
    private int MonCnt = 0;
    public double Total = 0.0;
    public double Median = 0.0;

    public WinChData()
    {
    }

    public WinChData(int ch, int hz)
    {
        Ch = ch;
        Hz = hz;
        Data = new double[hz];
        MaxIdx = 0;
        MinIdx = 0;
        // Below 20 samples no segments are kept. Since 5 * MonCnt is at least hz, the segment
        // index never passes 4; for hz = 100, MonCnt = 20 and segments start at samples 0, 20, 40,
        // 60 and 80.
        if (hz >= 20)
        {
            Mon = new MonData[5];
            for (int i = 0; i < 5; i++)
            {
                Mon[i] = new MonData();
            }
            MonCnt = (int) Math.ceil(hz / 5.0);
        } else
        {
            Mon = null;
            MonCnt = 0;
        }
        Total = 0.0;
    }

    /**
     * Decode WIN binary data
     *
     * @param buf ByteBuffer
     * @param cmp compression method
     * @return channel data size
     */
    public int WinDecode(ByteBuffer buf, int cmp)
    {
        ArrayList<Double> list = new ArrayList<Double>(Data.length);
        // The first sample is a full 4-byte integer in the buffer's byte order; every later sample
        // adds a signed difference to the running value, and len counts the bytes consumed so the
        // caller can step past this channel.
        int val = buf.getInt();
        Data[0] = val;
        list.add(Data[0]);
        Total = Data[0];
        int len = 4;
        byte tmp = 0;
        int midx = 0, mcnt = 0;
        if (Mon != null)
        {
            Mon[midx].MaxIdx = 0;
            Mon[midx].MinIdx = 0;
        }
        for (int i = 1; i < Hz; i++)
        {
            switch (cmp)
            {
                // Two 4-bit differences per byte: odd i reads a new byte and uses its high nibble,
                // even i reuses the low nibble of the same byte, both sign-extended by the
                // arithmetic shift, so byte 0x2F gives +2 then -1. With Hz = 100 this consumes 50
                // bytes and len is 54.
                case 0:
                    if ((i & 0x01) == 1)
                    {
                        tmp = buf.get();
                        val += (tmp >> 4);
                        len++;
                    } else
                    {
                        byte btmp;
                        btmp = (byte) ((tmp << 4) & 0xf0);
                        btmp >>= 4;
                        val += btmp;
                    }
                    break;
                case 1:
                    val += buf.get();
                    len++;
                    break;
                case 2:
                    val += buf.getShort();
                    len += 2;
                    break;
                // Three big-endian bytes fill the top of an int and the right shift by 8 carries
                // the sign down, so bytes FF FF FE give -2.
                case 3:
                    byte tmp3[] = new byte[4];
                    tmp3[0] = buf.get();
                    tmp3[1] = buf.get();
                    tmp3[2] = buf.get();
                    tmp3[3] = 0;
                    int d = ByteBuffer.wrap(tmp3).getInt();
                    d >>= 8;
                    val += d;
                    len += 3;
                    break;
                case 4:
                    val += buf.getInt();
                    len += 4;
                    break;
                // An unknown width reads nothing, so every later sample repeats the first.
                default:
                    break;
            }
            Data[i] = val;
            //各チャンネルのデータの合計（平均を取る時に使う）
            Total += val;
            list.add(Data[i]);
            if (val > Data[MaxIdx])
            {
                MaxIdx = i;
            }
            if (val < Data[MinIdx])
            {
                MinIdx = i;
            }
            if (Mon != null)
            {
                mcnt++;
                // When a segment is full, sample i opens the next one and seeds its max and min.
                if (mcnt == MonCnt)
                {
                    mcnt = 0;
                    midx++;
                    Mon[midx].MaxIdx = i;
                    Mon[midx].MinIdx = i;
                } else
                {
                    if (val > Data[Mon[midx].MaxIdx])
                    {
                        Mon[midx].MaxIdx = i;
                    }
                    if (val < Data[Mon[midx].MinIdx])
                    {
                        Mon[midx].MinIdx = i;
                    }
                }
                Mon[midx].LastIdx = i;
            }
        }
        // For odd Hz the median is the middle sorted value, otherwise the mean of the two middle
        // ones; sorted 1, 2, 3, 4 gives c = 2 and (2 + 3) / 2 = 2.5.
        Collections.sort(list);
        int c = Hz / 2;
        if ((Hz & 0x01) == 0)
        {
            Median = (list.get(c - 1) + list.get(c)) / 2;
        } else
        {
            Median = list.get(c);
        }
        list = null;
        return len;
    }

    /**
     * Decode Text format data
     *
     * @param words string arrey (splited)
     * @return true if successful, false if failed
     */
    public boolean WinDecode(String[] words)
    {
        try
        {
            Ch = Integer.parseInt(words[0], 16);
            // Channel numbers must lie in 0 through 0xFFFE; 65535 is the field's initial value.
            if (Ch < 0 || Ch >= 0x0ffff)
            {
                return false;
            }
            Hz = Integer.parseInt(words[1]);
            // The word-count check runs before the range check; any parse failure or missing word
            // ends in the catch and returns false.
            if ((words.length - 2) != Hz)
            {
                return false;
            }
            if (Hz < 1 || Hz > 4095)
            {
                return false;
            }
            Data = new double[Hz];
            MaxIdx = 0;
            MinIdx = 0;
            // Same setup as the two-argument constructor, repeated here because Hz is known only
            // after parsing.
            if (Hz >= 20)
            {
                Mon = new MonData[5];
                for (int i = 0; i < 5; i++)
                {
                    Mon[i] = new MonData();
                }
                MonCnt = (int) Math.ceil(Hz / 5.0);
            } else
            {
                Mon = null;
                MonCnt = 0;
            }
            Total = 0.0;

            return WinDecode(words, 2);

        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Decode Text format data
     *
     * @param words string arrey (splited)
     * @param idx start index
     * @return true if successful, false if failed
     */
    public boolean WinDecode(String[] words, int idx)
    {
        try
        {
            // Needs Data sized for Hz and at least Hz words from idx; only a bad number is caught
            // here, so too few words throws ArrayIndexOutOfBoundsException to the caller.
            for (int i = 0, j = idx; i < Hz; i++, j++)
            {
                Data[i] = Integer.parseInt(words[j]);
            }
            CalcMaxMin();
            return true;

        } catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * convert volts to physical number
     *
     * @param sch : WinChannel (table)
     */
    public void PhyConvert(WinChannel sch)
    {
        // The factor from the channel table turns raw counts into physical units.
        double valchg = sch.GetValChg();
        for (int i = 0; i < Hz; i++)
        {
            Data[i] *= valchg;
        }
        // A negative factor reverses order, so the stored max and min indices swap instead of
        // rescanning the data.
        if (valchg < 0.0)
        {
            int tmp = MaxIdx;
            MaxIdx = MinIdx;
            MinIdx = tmp;
            if (Mon != null)
            {
                for (MonData md : Mon)
                {
                    tmp = md.MaxIdx;
                    md.MaxIdx = md.MinIdx;
                    md.MinIdx = tmp;
                }
            }
        }
        // Sum and median scale linearly with the samples, so they are multiplied rather than
        // recomputed.
        Total *= valchg;
        Median *= valchg;
    }

    /**
     * Recomputes every statistic from the samples already in Data, using the same segment rule as
     * the binary decoder; it resets MaxIdx and MinIdx first and expects Data to hold Hz samples
     * with Hz at least 1.
     */
    public void CalcMaxMin()
    {
        ArrayList<Double> list = new ArrayList<Double>(Data.length);
        MaxIdx = 0;
        MinIdx = 0;
        Total = Data[0];
        list.add(Data[0]);
        int midx = 0, mcnt = 0;
        if (Mon != null)
        {
            Mon[midx].MaxIdx = 0;
            Mon[midx].MinIdx = 0;
        }
        for (int i = 1; i < Hz; i++)
        {
            //各チャンネルのデータの合計（平均を取る時に使う）
            Total += Data[i];
            list.add(Data[i]);

            if (Data[i] > Data[MaxIdx])
            {
                MaxIdx = i;
            }
            if (Data[i] < Data[MinIdx])
            {
                MinIdx = i;
            }
            if (Mon != null)
            {
                mcnt++;
                if (mcnt == MonCnt)
                {
                    mcnt = 0;
                    midx++;
                    Mon[midx].MaxIdx = i;
                    Mon[midx].MinIdx = i;
                } else
                {
                    if (Data[i] > Data[Mon[midx].MaxIdx])
                    {
                        Mon[midx].MaxIdx = i;
                    }
                    if (Data[i] < Data[Mon[midx].MinIdx])
                    {
                        Mon[midx].MinIdx = i;
                    }
                }
                Mon[midx].LastIdx = i;
            }
        }
        Collections.sort(list);
        int c = Hz / 2;
        if ((Hz & 0x01) == 0)
        {
            Median = (list.get(c - 1) + list.get(c)) / 2;
        } else
        {
            Median = list.get(c);
        }
    }

}
