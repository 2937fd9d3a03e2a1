/*
 * Reads an epicenter text file into a time-ordered map, keeping only events inside a
 * latitude/longitude box. Read skips reparsing while the file's modification time matches the last
 * successful read, and isNewer lets callers poll for that change. Events that share an occurrence
 * time overwrite each other, so the later line wins.
 */
package epicenter;

import PrileRio.FxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.stage.Window;

public class EpicenterFile {
	private final File EpiFile;
	private final Charset EpiEncode;
	private final TreeMap<LocalDateTime, EpicenterData> EpiMap;
	
	private final FxUtils fxUtils;
	private long lastModified;
	
	private final double StLat,StLon,EnLat,EnLon;
	
	public EpicenterFile(Window owner, String path, Charset cs, double stlon, double stlat, double enlon, double enlat){
		EpiFile=new File(path);
		EpiEncode=cs;
		EpiMap = new TreeMap<>();
		StLat=stlat;
		StLon=stlon;
		EnLat=enlat;
		EnLon=enlon;
		lastModified=0L;
		
		fxUtils=new FxUtils(owner);
	}
	
	public boolean isNewer(){
		try{
			if(!EpiFile.isFile()) return false;
			// A file that has never been read is reported as newer, because lastModified starts at
			// 0.
			if(EpiFile.lastModified()==lastModified) return false;
			
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	public boolean Read(boolean errdialog){
		String errstr="";
		if(!EpiFile.isFile()){
			if(errdialog){
				fxUtils.ErrorDialog("Epicenter File", EpiFile.toString() +" is not file.");
			}else{
				System.out.println(EpiFile.toString() +" is not file.");
			}
			
			return false;
		}
		
		// An unchanged file keeps the current map and counts as success.
		if(lastModified==EpiFile.lastModified()) return true;
		
		// The map is cleared before parsing; if reading fails, lastModified stays old so the next
		// Read retries.
		EpiMap.clear();
		
		try(BufferedReader br=Files.newBufferedReader(EpiFile.toPath(), EpiEncode)){
			String line;
			int cnt=0;
			while((line=br.readLine())!=null){
				cnt++;
				if(!line.isEmpty() && line.charAt(0)=='#') continue;
				
				line=line.replaceAll("\t", " ");
				// Tabs are turned into spaces first so that a NaN field between tabs is also
				// caught.
				if(line.contains(" nan ") || line.contains(" NaN ")) continue;
				
				line=line.trim();
				if(line.isEmpty()) continue;
				
				EpicenterData epidata=new EpicenterData();
				
				if(!epidata.parse(line)){
					errstr+=String.valueOf(cnt)+" line format error.\n";
					continue;
				}
				
				// Same wrap rule as the plot: when StLon is not less than EnLon, non-negative
				// longitudes must be at least StLon and negative ones at most EnLon.
				if(StLon<EnLon){
					if(epidata.Longitude<StLon || epidata.Longitude>EnLon) continue;
				}else{
					if(epidata.Longitude>=0){
						if(epidata.Longitude<StLon) continue;
					}else{
						if(epidata.Longitude>EnLon) continue;
					}
				}
				
				// StLat is the northern bound and EnLat the southern bound.
				if(epidata.Latitude<EnLat) continue;
				if(epidata.Latitude>StLat) continue;
				EpiMap.put(epidata.OccurTime, epidata);
			}
			
		}catch(Exception e){
			if(errdialog){
				fxUtils.ErrorDialog("Epicenter File", EpiFile.toString() + " Read error. " + e.getMessage());
			}else{
				System.out.println(EpiFile.toString() + " Read error. " + e.getMessage());
			}
			return false;
		}
		
		if(!errstr.isEmpty()){
			if(errdialog){
				fxUtils.WarningDialog("Epicenter File Read", errstr);
			}else{
				System.out.println("Epicenter File Read: " + errstr);
			}
		}
		
		lastModified=EpiFile.lastModified();
		
		return true;
	}
	
	/**
	 * Returns the live map, which the next changed Read clears and refills.
	 */
	public SortedMap<LocalDateTime, EpicenterData> getEpiMap(){
		return EpiMap;
	}
	
	public SortedMap<LocalDateTime, EpicenterData> getEpiMap(LocalDateTime st, LocalDateTime en){
		try{
			// A start later than the end makes subMap throw, so null is returned.
			return EpiMap.subMap(st, true, en, true);
		}catch(Exception e){
			System.out.println("Error: file submap error. "+e.getMessage());
			return null;
		}
	}
	
	public SortedMap<LocalDateTime, EpicenterData> getEpiMap(LocalDateTime st, boolean fromInclusive, LocalDateTime en, boolean toInclusive){
		try{
			return EpiMap.subMap(st, fromInclusive, en, toInclusive);
		}catch(Exception e){
			System.out.println("Error: file submap error. "+e.getMessage());
			return null;
		}
	}
}
