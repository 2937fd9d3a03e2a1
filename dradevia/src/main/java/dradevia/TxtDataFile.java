/*
 * Reads text tables whose columns are channels, skipping lines that start with # and blank lines.
 * getColumnCount inspects the first data line to size a table. Read turns each data line into one
 * time sample per selected channel, starting at a given time and advancing a fixed step per line.
 * Problems are reported through dialogs on the owner window passed in or stored at construction.
 */
package dradevia;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScChannel;
import PrileRio.WinChannel;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.stage.Window;

public class TxtDataFile
{
  private final Window owner;

  public TxtDataFile ()
  {
    this.owner = null;
  }
  public TxtDataFile ( Window owner )
  {
    this.owner = owner;
  }
  
	public int getColumnCount( String fname, Charset cs, String sep )
	{
		return getColumnCount(this.owner, fname, cs, sep);
	}
	/**
	 * Returns the field count of the first data line, 0 if the file has none, or -1 on a read
	 * error.
	 */
	public int getColumnCount( Window owner_window, String fname, Charset cs, String sep )
	{
	  try (BufferedReader br = Files.newBufferedReader(Paths.get(fname), cs))
	  {
	    while (true)
	    {
	      String line = br.readLine();
	      if( line == null )
	      {
	        FxUtils.ErrorDialog(owner_window, "Text Data File", "Column not found.");
	        return 0;
	      }
	      if( line.startsWith("#") ) continue;	// コメント行
	      
	      // Tabs become spaces before trimming and splitting, so sep, a regular expression, is
	      // matched against the converted line.
	      line = line.replaceAll("\t", " ");
	      line = line.trim();
	      if (line.isEmpty()) continue;	// 空行

	      String[] words = line.split(sep);
	      // A line made only of separators splits into an empty array and is skipped like a blank
	      // line.
	      if( words.length != 0 ) 
	        return words.length;
	    }
	  } catch (Exception e)
	  {
      FxUtils.ErrorDialog(owner_window, "Text Data File", "Read error. " + e.getMessage());
      return -1;
	  }
	}

	public Map<Integer,ChDataPoints> Read( String fname, Charset cs, String sep, LocalDateTime st, long stepms, Map<Integer,ScChannel> chMap, boolean filter_use )
	{
		return Read(this.owner, fname, cs, sep, st, stepms, chMap, filter_use);
	}
	public Map<Integer,ChDataPoints> Read( Window owner_window, String fname, Charset cs, String sep, 
	    LocalDateTime st, long stepms, Map<Integer,ScChannel> chMap, boolean filter_use )
	{
	  String errstr = "";
	  // LinkedHashMap keeps the channels in chMap order; each is keyed by its channel number,
	  // which is also its zero-based column index.
	  Map<Integer, ChDataPoints> chPointsMap = new LinkedHashMap<>();

		for( ScChannel sch : chMap.values() ) {
		  ChDataPoints cp = new ChDataPoints(sch, stepms, filter_use);
		  chPointsMap.put( sch.getCh(), cp );
		}

	  try (BufferedReader br = Files.newBufferedReader(Paths.get(fname), cs))
	  {
	    int cnt = 0;
	    while (true)
	    {
	      String line = br.readLine();
	      if( line == null ) break;

				// Counted before the comment and blank checks, so error messages give the physical
				// line number in the file.
				cnt++;
				if( line.startsWith("#") ) continue;	// コメント行
				
	      line = line.replaceAll("\t", " ");
	      line = line.trim();
	      if (line.isEmpty()) continue;	// 空行

	      String[] words = line.split(sep);

	      for( WinChannel wch : chMap.values() ) {
	        int col = wch.getCh();
	        // Rows shorter than the column are skipped for that channel only.
	        if( col >= words.length ) continue;
	        
	        try {
		        double data = Double.parseDouble(words[col]);
		        // parseDouble accepts NaN and Infinity, which are dropped here rather than
		        // plotted.
		        if( !Double.isFinite(data) ) continue;
		        double vchg = wch.GetValChg();
		        // For example, a field of 250 with a factor of 0.01 is stored as 2.5.
		        if( vchg != 1.0 ) data *= vchg;
		        ChDataPoints cp = chPointsMap.get(col);
		        cp.AddData( st, data );
	        } catch( NumberFormatException nfe ) {
	        	// Bad fields are collected and shown together in one warning after reading, and
	        	// the rest of the file is still read.
	        	errstr += String.valueOf(cnt) + " line " + String.valueOf(col) + " column format error.\n"; 
						continue;
	        }
	      }
	      // Time advances once per data line, even when fields are missing or bad; a 10 ms step
	      // adds 10,000,000 ns. Comment and blank lines do not advance it.
	      st = st.plusNanos( stepms * 1000000 );
	    } // while
	    
	    for( ChDataPoints cp : chPointsMap.values() ) {
	      // Statistics are computed once, after all samples are added.
	      cp.CalcStatictics();
      }

	  } catch (Exception e)
	  {
	    FxUtils.ErrorDialog(owner_window, "Text Data File", "Read error. " + e.getMessage());
	    // A read failure returns null, while format errors still return the filled map.
	    return null;
	  }
	  
	  if( !errstr.isEmpty() ) FxUtils.WarningDialog(owner_window, "Read Text Data File", errstr);
	  return chPointsMap;
	}
}
