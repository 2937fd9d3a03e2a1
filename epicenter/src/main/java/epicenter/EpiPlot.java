/*
 * Draws a map image on a canvas with tick labels and dotted grid lines for latitude and longitude.
 * Fixed sites are shown as triangles and epicenters as circles or squares, each held as JavaFX
 * nodes in groups stacked over the canvas. setMapSetting loads the image and calls drawMap, which
 * computes rect, the map's pixel area; point and marker placement and clipping depend on rect and
 * return early until it exists. Markers also need the depth colour bars from setEpiSetting.
 * Latitude maps linearly from mapStLat at the top edge to mapEnLat at the bottom, and longitude
 * goes through CalcLonX, which also handles spans that cross ±180.
 */
package epicenter;

import PrileRio.DEGFormat;
import PrileRio.FxUtils;
import PrileRio.ScGraph.ScCanvas;
import PrileRio.ScGraph.ScTime;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.SortedMap;

import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class EpiPlot {
	
	/**
	 * Pixel margins between the canvas edge and the map area; left is recomputed in setMapSetting
	 * so the latitude labels fit.
	 */
	private final double top=10;
	private final double bottom=20;
	private double left=80;
	private final double right=30;
	
	GraphicsContext gc;
	ScCanvas canvas;
	Pane root;
	private final FxUtils fxUtils;
	
	private Image mapImage;	
	private boolean fixRatio;
	/**
	 * St is the top-left corner of the map (northern latitude, western longitude) and En the
	 * bottom-right; drawMap, CalcLonX, LonCheck and both overlay layers read these bounds.
	 */
	private double mapStLat, mapStLon, mapEnLat, mapEnLon;
	
	private boolean gridDraw;
	private Color gridColor;
	private DEGFormat gridLonStart;
	private double gridLonStep; //dd.dddd = float
	private DEGFormat gridLatStart;
	private double gridLatStep;
	
	private SortedMap<LocalDateTime,EpicenterData> epiMap;
	private double magMinVal,magMaxVal,magMinSize,magMaxSize;
	private boolean mag99Disp;
	private ScColorBar pastDepBar,latestDepBar;
	
	/**
	 * Node layers placed over the canvas in root; each is created on its first use, then reused,
	 * with its children replaced on every redraw.
	 */
	private Group markerGroup, pointGroup;
	private List<GeoPoint> pntList;
	private Color pntColor;
	private double pntSize;
	
	public EpiPlot(Pane pane){
		root=pane;
		// The map is drawn first because drawMap recomputes rect, which the point and marker
		// layers then use for placement and clipping.
		canvas=new ScCanvas(){
			@Override
			public void draw() {
				drawMap();
				drawPoint();
				drawMarker();
			}
		};
		pastDepBar=null;
		latestDepBar=null;
		epiMap=null;
		
		pane.getChildren().clear();
		pane.getChildren().add(canvas);		
		gc=canvas.getGraphicsContext2D();
		gc.setFont(new Font(12));
		
		canvas.widthProperty().bind(pane.widthProperty());
		canvas.heightProperty().bind(pane.heightProperty());
		
		fxUtils=new FxUtils(pane.getScene().getWindow());
		
		mapImage=null;
		
		gridDraw=true;
		gridLatStart=null;
		gridLatStep=1.;
		gridLonStart=null;
		gridLonStep=1.;
		
		magMinVal=0.;
		magMaxVal=9.8;
		magMinSize=1.;
		magMaxSize=10.;
		mag99Disp=true;
		
		pntList=null;
		pntSize=10.;
		pntColor=Color.AQUA;
		
		markerGroup=null;
		pointGroup=null;
	}
	
	/**
	 * On a load failure it shows an error dialog, sets mapImage to null and returns false without
	 * touching the stored bounds or grid settings; rect is the crop region in image pixels, used
	 * only when clip is true.
	 */
	public boolean setMapSetting(
			String mappath, boolean clip, Rectangle rect,
			double stlon, double stlat, double enlon, double enlat,
			boolean grid, Color gridcol, double gridlonst, double gridlonstep, int gridlondigit, double gridlatst, double gridlatstep, int gridlatdigit,
			boolean ratiofix
		){
		
		try{
			Path path=Paths.get(mappath);
			mapImage=new Image(path.toUri().toURL().toString());
			// A failed image load sets an error flag instead of throwing, so the stored exception
			// is rethrown here to reach the catch below.
			if(mapImage.isError()) throw mapImage.getException();
			
			if(clip){
				mapImage=new WritableImage(mapImage.getPixelReader(), (int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
			}
			
		}catch(Exception ex){
			mapImage=null;
			fxUtils.ErrorDialog("Epicenter", mappath + " load failed. " + ex.getMessage());
			return false;
		}
		
		mapStLat=stlat;
		mapStLon=stlon;
		mapEnLat=enlat;
		mapEnLon=enlon;
		
		gridDraw=grid;
		gridColor=gridcol;
		gridLonStart=new DEGFormat(gridlonst, gridlondigit, DEGFormat.DEGLocation.LONGITUDE);
		gridLonStep=gridlonstep;
		gridLatStart=new DEGFormat(gridlatst, gridlatdigit, DEGFormat.DEGLocation.LATITUDE);
		gridLatStep=gridlatstep;
		fixRatio=ratiofix;
		
		// Widens the left margin by 8 px per latitude label digit, e.g. 2 digits give 66 px.
		left=50+gridlatdigit*8;
		
		drawMap();
		
		return true;
	}
	
	public void setEpiSetting(
			boolean mag99,
			double minval, double minsize,
			double maxval, double maxsize,
			double depmin, Color pastmincol,Color latestmincol,
			double depmax, Color pastmaxcol,Color latestmaxcol
		){
			
		mag99Disp=mag99;
		magMinVal=minval;
		magMaxVal=maxval;
		magMinSize=minsize;
		magMaxSize=maxsize;
		
		pastDepBar=new ScColorBar(depmin, pastmincol, depmax, pastmaxcol);
		latestDepBar=new ScColorBar(depmin, latestmincol, depmax, latestmaxcol);
	}
	
	public void setEpiMap(SortedMap<LocalDateTime,EpicenterData> map) {
		epiMap=map;
		drawMarker();
	}
	
	public void setPointList(List<GeoPoint> pntlist, double size, Color col) {
		pntList=pntlist;
		pntSize=size;
		pntColor=col;
		drawPoint();
	}
	
	//kind: 0:st, 1:en, 2:in
	private boolean LonCheck(double p, int kind){
		switch(kind){
			case 0:
				if(mapStLon<mapEnLon){
					if(p>=mapStLon) return true;
				}else{
					if(p>=mapStLon || p<0) return true;
				}
				break;
				
			case 1:
				if(mapStLon<mapEnLon){
					if(p<=mapEnLon) return true;
				}else{
					if(p<=mapEnLon || p>0) return true;
				}
				break;
			
			case 2:
				if(LonCheck(p, 0) && LonCheck(p, 1)) return true;
				break;
				
		}
		return false;
	}
	
	/**
	 * Needs rect from a previous drawMap; e.g. a 120 to 150 map puts 135 at half the width.
	 */
	private double CalcLonX(double p){
		double xw,x;
		if(mapStLon<mapEnLon){
			xw=mapEnLon-mapStLon;
			x=(p-mapStLon)/xw*rect.getWidth()+rect.getX();
		}else{
			xw=360-(mapStLon-mapEnLon);
			if(p>=0){
				x=(p-mapStLon)/xw*rect.getWidth()+rect.getX();
			}else{
				// mapEnLon-xw equals mapStLon-360, so with start 170 and end -170 (xw 20), 175
				// lands at 0.25 of the width and -175 at 0.75.
				x=(p-(mapEnLon-xw))/xw*rect.getWidth()+rect.getX();
			}
		}
		
		return x;
	}
	
	/**
	 * Map area in canvas pixels; null until drawMap runs with a loaded image.
	 */
	Rectangle rect;
	private void drawMap(){
		double width=canvas.getWidth();
		double height=canvas.getHeight();
		
		// A canvas that has not been given a size yet is skipped.
		if(width<=0 || height<=0) return;
		
		gc.clearRect(0, 0, width, height);
		
		// Without an image the canvas is left cleared and rect keeps its previous value.
		if(mapImage==null) return;
		
		//map scaling
		double mw=width-(left+right);
		double mh=height-(top+bottom);
		
		// Shrinks one side to keep the image's aspect ratio; e.g. an 800x400 image (ratio 0.5) in
		// a 600x200 area becomes 400x200.
		if(fixRatio){
			double ratio=mapImage.getHeight()/mapImage.getWidth();
			
			if(mw*ratio>mh){
				mw=mh/ratio;
			}else{
				mh=mw*ratio;
			}
		}
		
		//map
		rect=new Rectangle(left, top, mw, mh);
		
		gc.setFill(Color.WHITE);
		gc.fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		gc.drawImage(mapImage, left, top, rect.getWidth(), rect.getHeight());
		
		//latitude
		gc.setStroke(Color.BLACK);
		gc.setFill(Color.BLACK);
		gc.setLineWidth(1);
		
		double yh=mapStLat-mapEnLat;
		double x1=rect.getX();
		double x2=rect.getX()+rect.getWidth();
		gc.setTextBaseline(VPos.CENTER);
		gc.setTextAlign(TextAlignment.RIGHT);
		// The step sign sets the walk direction. With a positive step the loop runs up to mapStLat
		// but draws only from mapEnLat on, so the start may lie below the map; a negative step
		// mirrors this.
		for(DEGFormat deg=gridLatStart; (gridLatStep<0 && deg.getDegree()>=mapEnLat) || (gridLatStep>0 && deg.getDegree()<=mapStLat); deg=deg.plus(gridLatStep)){
			if( (gridLatStep<0 && deg.getDegree()<=mapStLat) || (gridLatStep>0 && deg.getDegree()>=mapEnLat )){
				double p=deg.getDegree();
				
				// E.g. with top 46 and bottom 30 (yh 16), latitude 38 falls at half the map
				// height.
				double y=(mapStLat-p)/yh*rect.getHeight()+rect.getY();	
				
				gc.fillRect(x1-5, y, 5, 1);
				gc.fillText(deg.getString(), x1-5, y);
				if(gridDraw) drawGrid(x1,y,x2,y);
			}
		}
		
		//longitude
		double y1=rect.getY();
		double y2=rect.getY()+rect.getHeight();
		
		gc.setTextAlign(TextAlignment.CENTER);
		// Same walk as for latitude, but the bounds are tested with LonCheck so wrapped spans are
		// honoured.
		for(DEGFormat deg=gridLonStart; (gridLonStep<0 && LonCheck(deg.getDegree(),0)) || (gridLonStep>0 && LonCheck(deg.getDegree(),1)); deg=deg.plus(gridLonStep)){
			if( (gridLonStep<0 && LonCheck(deg.getDegree(),1)) || (gridLonStep>0 && LonCheck(deg.getDegree(),0))){
				double p=deg.getDegree();
				
				double x=CalcLonX(p);
				
				gc.setTextBaseline(VPos.TOP);
				gc.fillRect(x, y2, 1, 5);
				gc.fillText(deg.getString(), x, y2+5);
				if(gridDraw) drawGrid(x, y1, x, y2);
			}
		}
		
		//border
		gc.strokeRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}
	
	private void drawGrid(double x1, double y1, double x2, double y2){
		// save and restore keep the dash pattern and grid colour from leaking into the labels and
		// border drawn afterwards.
		gc.save();
		gc.setStroke(gridColor);
		gc.setLineDashes(1,3);
		gc.strokeLine(x1, y1, x2, y2);
		gc.restore();
	}
	
	private void drawPoint(){
		if(rect==null) return;
		if(pntList==null) return;
		if(pntList.isEmpty()) return;
		
		if(pointGroup==null){
			pointGroup=new Group();
			// The group is added after the canvas, so the triangles sit above the map.
			root.getChildren().add(pointGroup);
		}
		
		pointGroup.getChildren().clear();
		// The clip trims triangles that stick out past the map edge, while points whose tip lies
		// outside are skipped entirely below.
		pointGroup.setClip(new Rectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
		
		double yh=mapStLat-mapEnLat;
		
		for(GeoPoint pnt : pntList) {
			double y=(mapStLat-pnt.Latitude)/yh*rect.getHeight()+rect.getY();
			double x=CalcLonX(pnt.Longitude);
			
			if(!rect.getBoundsInLocal().contains(x, y)) continue;
			
			// Builds an equilateral triangle of side pntSize with its tip at the point and its
			// base above it; size 10 gives a height of about 8.66 and a half base of 5.
			double cs=pntSize*Math.cos(Math.toRadians(30));
			double xs=pntSize/2;
			Polygon pg=new Polygon(x,y,x-xs,y-cs,x+xs,y-cs);
			pg.setStroke(Color.BLACK);
			pg.setFill(pntColor);
			
			Tooltip t=new Tooltip(String.format("%s lat:%f lon:%f dep:%.3f", pnt.Name, pnt.Latitude, pnt.Longitude, pnt.Depth));
			Tooltip.install(pg, t);
			
			pointGroup.getChildren().add(pg);
		}
	}
	
	private static double calcMagSize(double minval, double minsize, double maxval, double maxsize, double val){
		// A magnitude of exactly 9.9 always gets the minimum size.
		if(val==9.9) return minsize;
		
		// An empty range would divide by zero, so the minimum size is used.
		if(maxval==minval) return minsize;
		
		// Linear and not clamped; e.g. 0→1 and 9.8→10 give 5.5 for 4.9, and values outside the
		// range extrapolate.
		double v=(val-minval)/(maxval-minval);
		return minsize+(maxsize-minsize)*v;
	}
	
	private void drawMarker(){
		if(epiMap==null) return;
		if(rect==null) return;
		// The colour bars only exist after setEpiSetting, which sets both of them together.
		if(pastDepBar==null) return;
		
		if(markerGroup==null){
			markerGroup=new Group();
			root.getChildren().add(markerGroup);
		}
		
		// The group is cleared before the empty check so that an emptied map also removes the old
		// markers.
		markerGroup.getChildren().clear();
		
		if(epiMap.isEmpty()) return;
		
		markerGroup.setClip(new Rectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
		
		double yh=mapStLat-mapEnLat;
		
		// Values arrive in ascending time order, so later events are added later and drawn over
		// earlier ones.
		for(EpicenterData ed : epiMap.values()){
			double y=(mapStLat-ed.Latitude)/yh*rect.getHeight()+rect.getY();
			double x=CalcLonX(ed.Longitude);
			
			if(!rect.getBoundsInLocal().contains(x, y)) continue;
			
			double size=calcMagSize(magMinVal, magMinSize, magMaxVal, magMaxSize, ed.Magnitude);
			
			Node node=null;
			
			// Magnitude 9.9 is drawn as a square of side 2*size, and only when mag99Disp is set.
			if(ed.Magnitude==9.9){
				if(mag99Disp){
					Rectangle r=new Rectangle(x-size, y-size, size*2,size*2);
					r.setFill(pastDepBar.getColor(ed.Depth));
					r.setStrokeType(StrokeType.OUTSIDE);
					r.setStroke(Color.BLACK);
					
					node=r;
				}
			}else{
				Circle cir=new Circle(x, y, size, pastDepBar.getColor(ed.Depth));
				cir.setStrokeType(StrokeType.OUTSIDE);
				cir.setStroke(Color.BLACK);
				
				node=cir;
			}
			
			if(node!=null){
				Tooltip t=new Tooltip(String.format("%s lat:%f lon:%f dep:%.3f mag:%.1f", ed.OccurTime.format(ScTime.dtmf), ed.Latitude, ed.Longitude, ed.Depth, ed.Magnitude));
				Tooltip.install(node, t);
			
				markerGroup.getChildren().add(node);
			}
		}
		
		//Latest Epicenter
		EpicenterData ed=epiMap.get(epiMap.lastKey());
		
		double y=(mapStLat-ed.Latitude)/yh*rect.getHeight()+rect.getY();
		double x=CalcLonX(ed.Longitude);
		
		if(rect.getBoundsInLocal().contains(x, y)){
			double size=calcMagSize(magMinVal, magMinSize, magMaxVal, magMaxSize, ed.Magnitude);
			
			Node node=null;
			
			if(ed.Magnitude==9.9){
				if(mag99Disp){
					Rectangle r=new Rectangle(x-size, y-size, size*2,size*2);
					r.setFill(latestDepBar.getColor(ed.Depth));
					r.setStrokeType(StrokeType.OUTSIDE);
					r.setStroke(Color.BLACK);
					
					node=r;
				}
			}else{
				Circle cir=new Circle(x, y, size, latestDepBar.getColor(ed.Depth));
				cir.setStrokeType(StrokeType.OUTSIDE);
				cir.setStroke(Color.BLACK);
				
				node=cir;
			}
			
			if(node!=null){
				Tooltip t=new Tooltip(String.format("%s lat:%f lon:%f dep:%.3f mag:%.1f", ed.OccurTime.format(ScTime.dtmf), ed.Latitude, ed.Longitude, ed.Depth, ed.Magnitude));
				Tooltip.install(node, t);
			
				markerGroup.getChildren().add(node);
			}
		}
	}
	
	/**
	 * Builds a legend with one outlined circle per whole magnitude from ceil(minval) to
	 * floor(maxval), sized with the same scale as the markers; e.g. 0 to 9.8 gives ten entries, 0
	 * through 9.
	 */
	public static Node MakeMagRegend(boolean mag99, double minval, double minsize, double maxval, double maxsize){
		VBox root=new VBox(3);
		
		int min=(int)Math.ceil(minval);
		int max=(int)Math.floor(maxval);
		
		if(mag99) root.getChildren().add(createMag99Regend(minsize));
		
		// With no whole number in range (e.g. 4.2 to 4.8), only the two end values are shown.
		if(max<min){
			root.getChildren().add(createMagRegend(minval,minsize));
			root.getChildren().add(createMagRegend(maxval,maxsize));
		}else{		
			for(int m=min;m<=max;m++){
				double size=calcMagSize(minval, minsize, maxval, maxsize, m);
				
				root.getChildren().add(createMagRegend(m,size));
			}
		}
		
		return root;
	}
	
	private static Node createMagRegend(double val, double size){
		VBox root=new VBox();
	
		// Labels come from String.valueOf(double), so whole magnitudes read as "3.0".
		Text txt=new Text(String.valueOf(val));
	
		Circle cir=new Circle(size);
		cir.setFill(null);
		cir.setStrokeType(StrokeType.OUTSIDE);
		cir.setStroke(Color.BLACK);
		
		root.getChildren().addAll(txt, cir);
		
		return root;
	}

	/**
	 * The square matches the marker drawn for 9.9, with side 2*size.
	 */
	private static Node createMag99Regend(double size){
		VBox root=new VBox();
	
		Text txt=new Text("9.9");
	
		Rectangle r=new Rectangle(size*2,size*2);
		r.setFill(null);
		r.setStrokeType(StrokeType.OUTSIDE);
		r.setStroke(Color.BLACK);
		
		root.getChildren().addAll(txt, r);
		
		return root;
	}	
}
