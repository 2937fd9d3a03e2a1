package PrileRio;

//チャンネル設定テーブルクラス
public class WinChannel
{

    private int Ch;
    private String ChName;
    /**
     * VolChg, PhyChg and Ampl feed valchg, and their setters recompute it; setCh, setChName and
     * setUnit leave valchg unchanged.
     */
    private double VolChg;
    private double PhyChg;
    private double Ampl;
    private String Unit;
    private double valchg;                  //convert valchg

    /**
     * constructer
     */
    public WinChannel()
    {
        // 65535 prints as "FFFF" through getChStr, and the other defaults give valchg 1.0, the
        // same value CalcValChg would produce.
        Ch = 65535;
        ChName = "";
        VolChg = 1.0;
        PhyChg = 1.0;
        Ampl = 0.0;
        Unit = "";
        valchg = 1.0;
    }

    public WinChannel(int ch, String chname, double volchg, double phychg, double gain, String unit)
    {
        Ch = ch;
        ChName = chname;
        VolChg = volchg;
        PhyChg = phychg;
        Ampl = gain;
        Unit = unit;
        CalcValChg();
    }

    /**
     * copy constructor
     *
     * @param wch : WinChannel
     */
    public WinChannel(WinChannel wch)
    {
        Ch = wch.getCh();
        ChName = wch.getChName();
        VolChg = wch.getVolChg();
        PhyChg = wch.getPhyChg();
        Ampl = wch.getAmpl();
        Unit = wch.getUnit();
        // valchg is recomputed from the copied fields, not read from wch.
        CalcValChg();
    }

    /**
     * Calculate the valchg member from the parameters
     */
    public void CalcValChg()
    {
        // valchg = VolChg / PhyChg / 10^(Ampl/20), so Ampl acts as a gain in decibels. For
        // example, 1e-6 / 2.0 / 10^(20/20) = 5e-8. A PhyChg of 0 gives Infinity or NaN, not an
        // exception.
        valchg = VolChg / PhyChg;
        // Skipping Ampl 0 changes nothing, since 10^0 is 1.
        if (Ampl != 0)
        {
            valchg /= Math.pow(10.0, Ampl / 20.0);
        }
    }

    /**
     * return valchg member
     *
     * @return valchg
     */
    public double GetValChg()
    {
        return valchg;
    }

    /**
     * Return channel number as printable character
     *
     * @return channel number (hex string)
     */
    public String getChStr()
    {
        return String.format("%04X", Ch);
    }

    /**
     * Return channel number
     *
     * @return Channel number
     */
    public int getCh()
    {
        return Ch;
    }

    /**
     * set channel number
     *
     * @param ch : channel number
     */
    public void setCh(int ch)
    {
        Ch = ch;
    }

    /**
     * Return channel name
     *
     * @return channel name
     */
    public String getChName()
    {
        return ChName;
    }

    /**
     * set channel name
     *
     * @param chname : channel name
     */
    public void setChName(String chname)
    {
        ChName = chname;
    }

    /**
     * convert volts change member to printable string
     *
     * @return converted string
     */
    public String getVolChgStr()
    {
        return String.valueOf(VolChg);
    }

    /**
     * return volts change member
     *
     * @return volts change member
     */
    public double getVolChg()
    {
        return VolChg;
    }

    /**
     * set volts change member
     *
     * @param volchg : new change parameter
     */
    public void setVolChg(double volchg)
    {
        VolChg = volchg;
        CalcValChg();
    }

    /**
     * convert physical number change member to printable string
     *
     * @return converted string
     */
    public String getPhyChgStr()
    {
        return String.valueOf(PhyChg);
    }

    /**
     * return physical number change member
     *
     * @return physical number change member
     */
    public double getPhyChg()
    {
        return PhyChg;
    }

    /**
     * set physical number change member
     *
     * @param phychg : new change parameter
     */
    public void setPhyChg(double phychg)
    {
        PhyChg = phychg;
        CalcValChg();
    }

    /**
     * convert amplifier's gain to printable string
     *
     * @return converted string
     */
    public String getAmplStr()
    {
        return String.valueOf(Ampl);
    }

    /**
     * return amplifier's gain member
     *
     * @return amplifier's gain member
     */
    public double getAmpl()
    {
        return Ampl;
    }

    /**
     * set amplifier's gain member
     *
     * @param ampl : new gain
     */
    public void setAmpl(double ampl)
    {
        Ampl = ampl;
        CalcValChg();
    }

    /**
     * Return unit
     *
     * @return unit
     */
    public String getUnit()
    {
        return Unit;
    }

    /**
     * set unit
     *
     * @param unit : unit (string)
     */
    public void setUnit(String unit)
    {
        Unit = unit;
    }

    /**
     * Convert channel setting file's text to channel setting table
     *
     * @param line : text (one line)
     * @return true / false : OK / Fail
     */
    public boolean parseWINTable(String line)
    {
        //空行の時false
        if (line.isEmpty())
        {
            return false;
        }
        //コメント行の時false
        if (line.charAt(0) == '#')
        {
            return false;
        }
        // Fields are separated by runs of whitespace. A line starting with whitespace yields an
        // empty first field, so the hex parse fails.
        String words[] = line.split("[\\s]+");
        // Index 12 is the last field read, so at least 13 fields are needed.
        if (words.length < 13)
        {
            return false;
        }
        // Fields are assigned one at a time, so a failed parse returns false with the earlier
        // fields already overwritten.
        try
        {
            // Only fields 0, 3, 4, 7, 8, 11 and 12 are used, and field 0 is hexadecimal.
            Ch = Integer.parseInt(words[0], 16);
            ChName = words[3] + " " + words[4];
            PhyChg = Double.parseDouble(words[7]);
            Unit = words[8];
            Ampl = Double.parseDouble(words[11]);
            VolChg = Double.parseDouble(words[12]);
            CalcValChg();
            return true;

        } catch (Exception e)
        {
        }

        return false;
    }

}
