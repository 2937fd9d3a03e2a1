/*
 * Shows a time axis and places images loaded from time-stamped files along it, each image drawn at
 * its start time and as wide as one file's duration. SetTimeFile or SetRealTimeFile must run
 * first, because they create the single-thread executor that SetTimeLength and the real-time path
 * use to submit ReadTask. ReadTask, and RealCallback in real-time mode, fill the shared image
 * cache from background threads and then post redraws to the FX thread. drawGraph rebuilds the
 * plot rectangle that drawMarker, drawDrag and the mouse handlers depend on. In active mode, a
 * left drag zooms the axis, a left click sets the marker, and a right click restores the previous
 * range.
 */
package quarorio;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScCanvas;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScGraph.ScTimeAxis;
import PrileRio.ScUtils;
import PrileRio.TimeFiles;

import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class QuaroRioPlot {

	/**
	 * Pixel margins between the canvas edges and the plot rectangle, applied in drawGraph.
	 */
	public final double top;
	public final double bottom;
	public final double left;
	public final double right;

	GraphicsContext gc;
	ScCanvas canvas;
	public ScTimeAxis xaxis;
	/**
	 * Plot area, rebuilt on every drawGraph; it stays null until the first draw, and drawMarker
	 * and drawDrag do nothing while it is null.
	 */
	Rectangle rect;
	public TimeFiles timeFiles;
	/**
	 * Sorted by file start time and concurrent because background reads insert entries while
	 * drawGraph reads a sub-range on the FX thread.
	 */
	private ConcurrentSkipListMap<LocalDateTime, Image> imgMap; // キャッシュ

	/**
	 * Offset passed to xaxis.getTimeForMilli in active mode; a negative value means no marker is
	 * shown.
	 */
	public long markMilli;
	public boolean activeMode;
	public LocalDateTime passiveMarkTime;
	private Label stsLabel;
	private final Label markerLabel;
	private final Line markerLine;

	private boolean imgClip;
	private Rectangle imgClipRect;
	private String yMaxLabel;
	private String yMinLabel;
	private String yUnitLabel;

	ExecutorService service;
	Future<Integer> future;

	/**
	 * Pixel x positions of the drag start and current end; a dragSt of -1 means no drag is in
	 * progress.
	 */
	private double dragSt, dragEn;
	/**
	 * Separates a plain click, which sets the marker, from a drag, which zooms.
	 */
	private boolean dragMove;
	private final Rectangle dragRect;

	/**
	 * Holds the ranges that were showing before each drag zoom; a right click pops one, so
	 * repeated zooms can be undone in reverse order.
	 */
	private final Deque<TimeRangeItem> rangeStack;

	private class TimeRangeItem {

		public LocalDateTime last;
		public long milli;

		public TimeRangeItem(LocalDateTime last, long milli) {
			this.last = last;
			this.milli = milli;
		}
	}

	/**
	 * Called by SetTimeLength only in active mode, with the new end time and range length.
	 */
	public interface TimeLengthCallbacks {

		public void Changed(LocalDateTime time, long milli);
	}

	private TimeLengthCallbacks timelenCallback = null;

	/**
	 * Called from drawMarker only in active mode, on every redraw that shows the marker, not only
	 * when the user moves it.
	 */
	public interface MarkerCallbacks {

		public void Changed(LocalDateTime time);
	}

	private MarkerCallbacks markerCallback = null;

	public void SetMarkerCallbacks(MarkerCallbacks listener) {
		markerCallback = listener;
	}

	public void SetTimeLengthCallbacks(TimeLengthCallbacks listener) {
		timelenCallback = listener;
	}

	public void SetStsLabel(Label label) {
		stsLabel = label;
	}

	/**
	 * Children are added to the cleared pane in the order canvas, label, line, drag rectangle, so
	 * each overlay sits above the canvas. The canvas size follows the pane.
	 */
	public QuaroRioPlot(Pane pane, boolean active) {
		top = 25;
		bottom = 45;
		left = 70;
		right = 25;

		canvas = new ScCanvas() {
			@Override
			public void draw() {
				drawGraph();
				drawMarker();
			}
		};

		future = null;
		service = null;

		xaxis = new ScTimeAxis(canvas);
		rect = null;

		pane.getChildren().clear();
		pane.getChildren().add(canvas);
		markerLabel = new Label();
		markerLabel.setFont(new Font(12));
		pane.getChildren().add(markerLabel);
		markerLine = new Line();
		// Lets mouse events pass through the marker line to the canvas handlers below it.
		markerLine.setMouseTransparent(true);
		pane.getChildren().add(markerLine);

		gc = canvas.getGraphicsContext2D();
		gc.setFont(new Font(12));

		canvas.widthProperty().bind(pane.widthProperty());
		canvas.heightProperty().bind(pane.heightProperty());

		activeMode = active;
		dragSt = -1;

		dragEn = -1;
		dragMove = false;
		dragRect = new Rectangle();
		dragRect.setVisible(false);
		dragRect.setFill(Color.LIGHTSKYBLUE);
		dragRect.setOpacity(0.5);
		pane.getChildren().add(dragRect);

		rangeStack = new ArrayDeque<>();

		if (activeMode) {
			// A left release without movement sets the marker at the clicked time. After a drag it
			// clamps the end to the plot, then zooms to the span between the two points. Example:
			// a drag from x=300 back to x=200 takes its start time from 200 and its end time from
			// 300.
			canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent e) -> {
				double x = e.getX();
				double y = e.getY();
				switch (e.getButton()) {
					case PRIMARY:
						if (!dragMove) {
							if (rect.getBoundsInLocal().contains(x, y)) {
								markMilli = xaxis.getMilliForXPoint(rect, x);
								drawMarker();
							}
						} else {
							if (canvas.getBoundsInLocal().contains(x, y) && dragSt != -1) {
								if (x < rect.getX()) {
									dragEn = rect.getX();
								} else if (x > rect.getX() + rect.getWidth()) {
									dragEn = rect.getX() + rect.getWidth();
								} else {
									dragEn = x;
								}
								LocalDateTime stdt, endt;
								if (dragSt > dragEn) {
									stdt = xaxis.getTimeForXPoint(rect, dragEn);
									endt = xaxis.getTimeForXPoint(rect, dragSt);
								} else {
									stdt = xaxis.getTimeForXPoint(rect, dragSt);
									endt = xaxis.getTimeForXPoint(rect, dragEn);
								}
								long milli = ChronoUnit.MILLIS.between(stdt, endt);
								// Keeps the range at least 1 ms when both points map to the same
								// time.
								if (milli < 1) {
									milli = 1;
								}
								// Saves the current range before zooming so that a right click can
								// return to it.
								rangeStack.push(new TimeRangeItem(xaxis.lastTime, xaxis.rangeMilli));
								SetTimeLength(endt, milli);
							}
							drawDrag(false);
						}
						dragSt = -1;
						canvas.setCursor(Cursor.DEFAULT);
						break;

					// A right click inside the canvas restores the last saved range; it does
					// nothing when the stack is empty.
					case SECONDARY:
						if (!rangeStack.isEmpty() && canvas.getBoundsInLocal().contains(x, y)) {
							TimeRangeItem tr = rangeStack.pop();
							SetTimeLength(tr.last, tr.milli);
						}
						break;

					default:
						break;
				}
			});

			// A drag can start only inside the plot rectangle; presses on the margins are ignored.
			canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent e) -> {
				if (e.getButton() == MouseButton.PRIMARY) {
					double x = e.getX();
					double y = e.getY();
					if (rect.getBoundsInLocal().contains(x, y)) {
						dragSt = x;
						dragEn = x;
						dragMove = false;
						drawDrag(true);
						canvas.setCursor(Cursor.H_RESIZE);
					}
				}
			});

			// Moving outside the canvas cancels the drag by resetting dragSt, so the later release
			// does not zoom.
			canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, (MouseEvent e) -> {
				if (e.getButton() == MouseButton.PRIMARY && dragSt != -1) {
					double x = e.getX();
					double y = e.getY();
					if (canvas.getBoundsInLocal().contains(x, y)) {
						if (x < rect.getX()) {
							dragEn = rect.getX();
						} else if (x > rect.getX() + rect.getWidth()) {
							dragEn = rect.getX() + rect.getWidth();
						} else {
							dragEn = x;
						}
						dragMove = true;
						drawDrag(true);
					} else {
						dragSt = -1;
						drawDrag(false);
						canvas.setCursor(Cursor.DEFAULT);
					}
				}
			});
		}

		passiveMarkTime = null;
		markMilli = -1;
		stsLabel = null;
		timeFiles = new TimeFiles();
		imgClip = false;
		yMaxLabel = "";
		yMinLabel = "";
		yUnitLabel = "";
		imgMap = new ConcurrentSkipListMap<>();
	}

	/**
	 * Shuts down the executor, cancels any running read and waits for it to finish, ignoring its
	 * outcome, then closes the file list and empties the cache. SetTimeFile or SetRealTimeFile
	 * must run again before new reads can be submitted.
	 */
	public void ClearData() {
		if (service != null) {
			service.shutdown();
		}
		if (future != null) {
			try {
				if (!future.isDone()) {
					future.cancel(true);
					future.get();
				}
			} catch (CancellationException ce) {
			} catch (Exception e) {
			}
		}
		timeFiles.Close();
		imgMap.clear();
	}

	/**
	 * A null time or a zero length falls back to the current axis values; it returns false if
	 * either is still missing.
	 */
	public boolean SetTimeLength(LocalDateTime dt, long milli) {
		if (dt == null) {
			dt = xaxis.lastTime;
		}
		if (milli == 0) {
			milli = xaxis.rangeMilli;
		}
		if (dt == null || milli == 0) {
			return false;
		}

		System.out.println(dt);
		// Cancels an unfinished read and waits for it. CancellationException is the expected
		// result and is ignored; any other failure returns false before the axis changes.
		if (future != null) {
			try {
				if (!future.isDone()) {
					future.cancel(true);
					if (future.get().intValue() > 0) {
						System.out.println("cancel");
					}
				}
			} catch (CancellationException ce) {
			} catch (Exception e) {
				return false;
			} finally {
				future = null;
			}
		}
		// The axis must change before the submit, because ReadTask takes its file range from
		// xaxis.stTime and lastTime. If no executor exists, the submit throws and false is
		// returned.
		xaxis.SetTimeLength(dt, milli);
		try {
			future = service.submit(new ReadTask());
		} catch (Exception e) {
			System.out.print(e.getMessage());
			return false;
		}
		if (activeMode && timelenCallback != null) {
			timelenCallback.Changed(dt, milli);
		}
		return true;
	}

	/**
	 * Each call creates a new executor; it returns the count from TimeFiles.Search.
	 */
	public int SetTimeFile(String rootpath, String pattern, long img_milli, boolean rangecheck, LocalDateTime st, LocalDateTime en) {
		service = Executors.newSingleThreadExecutor();
		return timeFiles.Search(rootpath, pattern, img_milli, rangecheck, st, en);
	}

	/**
	 * Sets the axis to end at the current moment, registers RealCallback for file changes, and
	 * starts the first read only if at least one file was found.
	 */
	public int SetRealTimeFile(String rootpath, String pattern, long img_milli, long milli) {
		xaxis.SetTimeLength(LocalDateTime.now(), milli);
		int cnt = timeFiles.RealSearch(rootpath, pattern, img_milli, milli, new RealCallback());
		service = Executors.newSingleThreadExecutor();
		if (cnt > 0) {
			try {
				future = service.submit(new ReadTask());
			} catch (Exception e) {
				System.out.print(e.getMessage());
			}
		}
		return cnt;
	}

	/**
	 * Loads each changed file into the cache, replacing any image with the same time. It then
	 * moves the axis end to the newest file time and drops files and cached images older than one
	 * range before it. It always posts a redraw at the end.
	 */
	private class RealCallback implements TimeFiles.ChangeCallback {

		boolean readingFlag;

		@Override
		public void Changed(TreeMap<LocalDateTime, java.nio.file.Path> map) {
			readingFlag = true;
			try {
				for (Map.Entry<LocalDateTime, java.nio.file.Path> entry : map.entrySet()) {
					if (stsLabel != null) {
						Platform.runLater(() -> stsLabel.setText("Read: " + entry.getValue().toString()));
					}
					System.out.println("read:" + entry.getValue());
					Image img;
					try {
						img = new Image(entry.getValue().toUri().toURL().toString());
						if (imgClip) {
							img = new WritableImage(
									img.getPixelReader(),
									(int) imgClipRect.getX(),
									(int) imgClipRect.getY(),
									(int) imgClipRect.getWidth(),
									(int) imgClipRect.getHeight()
							);
						}
						imgMap.put(entry.getKey(), img);
					} catch (MalformedURLException mue) {
						System.out.println("load error. " + mue.getMessage());
						Platform.runLater(() -> stsLabel.setText("load error. " + mue.getMessage()));
					}
				}

				LocalDateTime lastTime = timeFiles.getLastTime();
				// The axis is changed on the FX thread, but the pruning cutoff below reads
				// xaxis.rangeMilli at once, so it uses the range that is current at this point.
				Platform.runLater(() -> xaxis.SetTimeLength(lastTime, xaxis.rangeMilli));
				TreeSet<LocalDateTime> dset = timeFiles.DeletePastData(lastTime.minus(xaxis.rangeMilli, ChronoUnit.MILLIS));
				for (LocalDateTime d : dset) {
					if (imgMap.containsKey(d)) {
						imgMap.remove(d);
					}
				}
				readingFlag = false;
				if (stsLabel != null) {
					Platform.runLater(() -> stsLabel.setText("Read: complete."));
				}
			} catch (Exception e) {
				System.out.println("realtime read error: " + e.getMessage());
				if (stsLabel != null) {
					Platform.runLater(() -> stsLabel.setText("Read: error."));
				}
			} finally {
				Platform.runLater(() -> {
					drawGraph();
					drawMarker();
				});
			}
		}
	}

	/**
	 * Returns 1 when interrupted by a cancel, -1 when another error stopped the loop while
	 * readingFlag was still true, and 0 when every file was processed.
	 */
	private class ReadTask implements Callable<Integer> {

		private boolean cancelFlag;
		private boolean readingFlag;
		private OutOfMemoryError oome;

		@Override
		public Integer call() throws Exception {
			readingFlag = true;
			oome = null;
			cancelFlag = false;
			try {
				Map<LocalDateTime, java.nio.file.Path> list;
				// In real-time mode every known file is read; otherwise only files inside the axis
				// range are read.
				if (timeFiles.IsRealTime()) {
					list = timeFiles.fileTree;
				} else {
					list = timeFiles.getPathMap(xaxis.stTime, xaxis.lastTime);
				}
				for (Map.Entry<LocalDateTime, java.nio.file.Path> entry : list.entrySet()) {
					// Checked before each file so that cancel(true) stops the loop between loads.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					// Skips times already cached, so zooming back into a range reuses earlier
					// images.
					if (!imgMap.containsKey(entry.getKey())) {
						if (stsLabel != null) {
							Platform.runLater(() -> stsLabel.setText("Read: " + entry.getValue().toString()));
						}
						Image img;
						try {
							img = new Image(entry.getValue().toUri().toURL().toString());
							if (imgClip) {
								img = new WritableImage(
										img.getPixelReader(),
										(int) imgClipRect.getX(),
										(int) imgClipRect.getY(),
										(int) imgClipRect.getWidth(),
										(int) imgClipRect.getHeight()
								);
							}
							imgMap.put(entry.getKey(), img);
						} catch (MalformedURLException mue) {
							System.out.println("load error. " + mue.getMessage());
							Platform.runLater(() -> stsLabel.setText("load error. " + mue.getMessage()));
						}
					}
				}
				if (timeFiles.IsRealTime()) {
					LocalDateTime lastTime = timeFiles.getLastTime();
					Platform.runLater(() -> xaxis.SetTimeLength(lastTime, xaxis.rangeMilli));
				}
				readingFlag = false;
			} catch (InterruptedException ie) {
				cancelFlag = true;
			} catch (Exception e) {
				System.out.println("Read: " + e.getMessage());
			} catch (java.lang.OutOfMemoryError oe) {
				System.out.println("Read: " + oe.getMessage());
				ClearData();
				System.out.println(ScUtils.GetGCMemStr());
				oome = oe;
			} finally {
				Platform.runLater(() -> {
					if (oome != null) {
						FxUtils.ErrorDialog(canvas.getScene().getWindow(), "Out Of Memory Error", oome.getMessage());
					}
					if (stsLabel != null) {
						if (readingFlag) {
							stsLabel.setText("Read: error.");
						} else {
							stsLabel.setText("Read: complete.");
						}
					}
					// A cancelled task does not redraw, because the task that replaced it redraws
					// when it finishes.
					if (!cancelFlag) {
						drawGraph();
						drawMarker();
					}
				});
			}
			if (cancelFlag) {
				return 1;
			} else if (readingFlag) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * The clip rectangle applies only to images loaded afterwards; cached images keep their
	 * earlier size. An empty label string means that label is not drawn.
	 */
	public void SetImageInfo(boolean clip, Rectangle cliprect, String max, String min, String unit) {
		imgClip = clip;
		imgClipRect = cliprect;
		yMaxLabel = max;
		yMinLabel = min;
		yUnitLabel = unit;
	}

	/**
	 * When no image starts exactly at st, the start moves back one file duration so that the image
	 * covering the left edge is included. Example: with 60000 ms files and st at 10:00:30, the
	 * image at 10:00:00 is included. Both bounds are inclusive and cut to whole seconds. It
	 * returns null on any failure.
	 */
	private Map<LocalDateTime, Image> getImageMap(LocalDateTime st, LocalDateTime en) {
		try {
			if (!imgMap.containsKey(st)) {
				st = st.minus(timeFiles.getFileInMillis(), ChronoUnit.MILLIS);
			}
			return imgMap.subMap(st.truncatedTo(ChronoUnit.SECONDS), true, en.truncatedTo(ChronoUnit.SECONDS), true);
		} catch (Exception e) {
			System.out.println("Error: ScTimePoints submap error. " + e.getMessage());
		}
		return null;
	}

	private void drawYAxis() {
		gc.setStroke(Color.BLACK);
		gc.setFill(Color.BLACK);
		gc.setLineWidth(1);
		double x1 = rect.getX() - 6.0;
		double x2 = rect.getX() - 1.0;
		double y1 = rect.getY();
		double y2 = rect.getY() + rect.getHeight();
		gc.strokeLine(x1, y1, x2, y1);
		gc.strokeLine(x1, y2, x2, y2);
		gc.strokeLine(x2, y1, x2, y2);

		gc.setTextAlign(TextAlignment.RIGHT);
		gc.setTextBaseline(VPos.CENTER);
		if (!yMaxLabel.isEmpty()) {
			gc.fillText(yMaxLabel, x1 - 5, y1);
		}
		if (!yMinLabel.isEmpty()) {
			gc.fillText(yMinLabel, x1 - 5, y2);
		}

		if (!yUnitLabel.isEmpty()) {
			gc.setTextAlign(TextAlignment.CENTER);
			gc.translate(35.0, y1 + rect.getHeight() / 2.0);
			gc.rotate(270.0);
			gc.fillText(yUnitLabel, 0.0, 0.0);
		}
	}

	/**
	 * Returns early while the canvas has no size. Example: an 800x600 canvas gives a plot at x=70,
	 * y=25, with width 705 and height 530.
	 */
	public void drawGraph() {
		double width = canvas.getWidth();
		double height = canvas.getHeight();
		if (width <= 0.0 || height <= 0.0) {
			return;
		}
		gc.clearRect(0, 0, width, height);
		rect = new Rectangle(left, top, width - left - right, height - top - bottom);
		gc.setFill(Color.WHITE);
		gc.fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());

		// Save and restore keep the axis drawing's colour, font and transform changes from leaking
		// into later drawing.
		gc.save();
		xaxis.draw(rect);
		gc.restore();

		gc.save();
		drawYAxis();
		gc.restore();

		Map<LocalDateTime, Image> submap = getImageMap(xaxis.stTime, xaxis.lastTime);
		if (submap == null) {
			return;
		}
		if (submap.isEmpty()) {
			return;
		}
		// Image width is pixels per second times the file duration in seconds; at 2 px/s, a 60000
		// ms file is drawn 120 px wide.
		double imgwidth = xaxis.getSecondScale(rect) / 1000.0 * timeFiles.getFileInMillis();

		// Clips to the plot so that images starting before the range, or ending after it, do not
		// cover the axes.
		gc.save();
		gc.beginPath();
		gc.rect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		gc.clip();
		try {

			submap.entrySet().forEach((entry) -> {
				LocalDateTime dt = entry.getKey();
				double x = xaxis.getXPoint(rect, dt);
				gc.drawImage(entry.getValue(), x, rect.getY(), imgwidth, rect.getHeight());
			});
		} catch (Exception e) {
			System.out.println("Error: quarorio draw error. " + e.getMessage());
		}
		gc.restore();
	}

	/**
	 * A null colour keeps the current marker colour.
	 */
	public void setMarker(long milli, Color col) {
		markMilli = milli;
		if (col != null) {
			markerLabel.setTextFill(col);
			markerLine.setStroke(col);
		}
		drawMarker();
	}

	/**
	 * Used only when the plot is not in active mode.
	 */
	public void setMarker(LocalDateTime markTime) {
		passiveMarkTime = markTime;
		drawMarker();
	}

	public void drawMarker() {
		if (rect == null) {
			return;
		}
		LocalDateTime markTime;
		if (activeMode) {
			if (markMilli < 0) {
				return;
			}
			markTime = xaxis.getTimeForMilli(markMilli);
		} else {
			if (passiveMarkTime == null) {
				return;
			}
			markTime = passiveMarkTime;
		}
		double x = xaxis.getXPoint(rect, markTime);
		// Only the x position is tested, because the y value is the rectangle's own top; a marker
		// outside the visible time range hides both the line and the label.
		if (!rect.getBoundsInLocal().contains(x, rect.getY())) {
			markerLabel.setVisible(false);
			markerLine.setVisible(false);
			return;
		} else {
			markerLabel.setVisible(true);
			markerLine.setVisible(true);
		}

		String marktxt = "Marker: [ " + ScTime.dtmf.format(markTime) + " ]";
		markerLabel.setLayoutX(rect.getX() + 5);
		// The label sits 20 px above the canvas bottom, inside the bottom margin.
		markerLabel.setLayoutY(canvas.getHeight() - 20);
		markerLabel.setText(marktxt);
		markerLine.setStartX(x);
		markerLine.setEndX(x);
		markerLine.setStartY(rect.getY());
		markerLine.setEndY(rect.getY() + rect.getHeight());
		if (activeMode && markerCallback != null) {
			markerCallback.Changed(markTime);
		}
	}

	/**
	 * Sorts the two drag positions so the width is never negative whichever way the user drags;
	 * the rectangle always spans the full plot height.
	 */
	private void drawDrag(boolean visible) {
		if (rect == null) {
			return;
		}
		double x;
		double w;

		if (dragSt > dragEn) {
			x = dragEn;
			w = dragSt - dragEn;
		} else {
			x = dragSt;
			w = dragEn - dragSt;
		}
		dragRect.setX(x);
		dragRect.setWidth(w);
		dragRect.setY(rect.getY());
		dragRect.setHeight(rect.getHeight());
		dragRect.setVisible(visible);
	}

}
