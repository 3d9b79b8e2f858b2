/**
 * Pairs an array of text lines with a separately supplied line count, both publicly mutable.
 */
public final class TextLines {
	public String[] lines; // text lines
	public int count = 0;
	
	public TextLines( String file, String[] lines, int total ){
		this.lines = lines;
		this.count = total;
	}
	

	
}
