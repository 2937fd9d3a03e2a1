package sampleplugin;

import javafx.scene.shape.Rectangle;

/**
 *	Setting Class for Xml Serialize
 */
public class Setting {

	private Rectangle WinPos;
    	/**
    	 * Starts as "" so getSampleText() is non-null unless setSampleText(null) is called.
    	 */
    	private String SampleText = "";

	/**
	 *	コンストラクタ
	 */
	public Setting(){
		// Stays null until setWinPos is called.
		WinPos = null;
	}

	/**
	 *	@return the WinPos
	 */
	public Rectangle getWinPos() {
		return WinPos;
	}

	/**
	 *	@param pos the WinPos to set
	 */
	public void setWinPos(Rectangle pos) {
		WinPos = pos;
	}

	/**
	 *	@return the SampleText
	 */
	public String getSampleText() {
		return SampleText;
	}

	/**
	 *	@param txt the SampleText to set
	 */
	public void setSampleText(String txt) {
		SampleText = txt;
	}
}
