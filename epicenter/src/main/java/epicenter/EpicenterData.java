/*
 * Holds one epicenter parsed from a whitespace-separated line: year, month, day, hour, minute,
 * seconds, latitude, longitude, depth and magnitude. Any bad number, invalid date or line with
 * fewer than ten fields returns false, possibly after some fields are set.
 */
package epicenter;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class EpicenterData {
	public LocalDateTime OccurTime;
	public double Longitude;
	public double Latitude;
	public double Depth;
	public double Magnitude;
	
	public EpicenterData(){
	}
	
	public boolean parse(String line){
		if(line.isEmpty()) return false;
		if(line.charAt(0)=='#') return false;
		
		// Splits fields that run together before a minus, e.g. "35.12-139.5" becomes "35.12
		// -139.5".
		line=line.replaceAll("([0-9])-([0-9])", "$1 -$2"); //Illegal numerical values.
		
		String[] words=line.split("[\\s]+");
		if(words.length<10) return false;
		
		try {
			int Y=Integer.parseInt(words[0]);
			if(Y<0) return false;
			// Years 70–99 map to 1970–1999 and years 0–69 map to 2000–2069.
			if(Y<100){
				if(Y>=70){
					Y+=1900;
				}else{
					Y+=2000;
				}
			}
			
			int M=Integer.parseInt(words[1]);
			int D=Integer.parseInt(words[2]);
			int h=Integer.parseInt(words[3]);
			int m=Integer.parseInt(words[4]);
			
			OccurTime=LocalDateTime.of(Y, M, D, h, m);
			
			// Seconds are added as truncated milliseconds, e.g. 12.3456 adds 12345 ms.
			double stmp=Double.parseDouble(words[5]);
			if(stmp<0){
				long ms=(long)(stmp*-1000);
				OccurTime=OccurTime.minus(ms,ChronoUnit.MILLIS);
			}else{
				long ms=(long)(stmp*1000);
				OccurTime=OccurTime.plus(ms,ChronoUnit.MILLIS);
			}
			
			
			Latitude=Double.parseDouble(words[6]);
			Longitude=Double.parseDouble(words[7]);
			Depth=Double.parseDouble(words[8]);
			Magnitude=Double.parseDouble(words[9]);
			
			return true;
		}catch(Exception e){
			return false;
		}
	}

}
