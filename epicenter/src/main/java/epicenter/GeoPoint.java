/*
 * Parses a named site from a line whose last three fields are latitude, longitude and depth, with
 * all earlier fields joined by single spaces into the name, e.g. "Site A 35.0 139.0 1.5" gives the
 * name "Site A". The name is set before the numbers are parsed, so it can change even when parse
 * returns false.
 */
package epicenter;

public class GeoPoint {
	public String Name;
	public double Longitude;
	public double Latitude;
	public double Depth;
	
	public GeoPoint() {
		Name="";
		Longitude=0.;
		Latitude=0.;
		Depth=0.;
	}
	
	public GeoPoint(String name, double lon, double lat, double dep) {
		Name=name;
		Longitude=lon;
		Latitude=lat;
		Depth=dep;
	}
	
	public boolean parse(String line) {
		if(line.isEmpty()) return false;
		if(line.charAt(0)=='#') return false;
		
		String[] words=line.split("[\\s]+");
		if(words.length<4) return false;
		
		int idx=words.length-3;
		Name=words[0];
		for(int i=1;i<idx;i++) {
			Name+=" "+words[i];
		}
		
		try {
			Latitude=Double.parseDouble(words[idx]);
			Longitude=Double.parseDouble(words[idx+1]);
			Depth=Double.parseDouble(words[idx+2]);
		}catch(Exception e) {
			return false;
		}
		
		return true;
	}
}
