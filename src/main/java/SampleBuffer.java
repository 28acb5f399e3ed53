public class SampleBuffer {
	private  int count = 0;
	private  int[] xValues;

	private  int[]  yValues;
	private  int[]  zoomLevels;

	private boolean marked = false;
	private boolean dirty = false;

	private boolean closed = false;


	public final synchronized void addX(int x) {
		xValues[count] = x;
	}

	public final boolean isMarked(){
		return marked;
	}

	public SampleBuffer(){
		xValues = new int[100];
		yValues = new int[100];
		zoomLevels = new int[100];
	}
	
	public final int  getX(int i){
		return xValues[i];
	}
	public final int  getCount(){
		return count;
	}
	public final synchronized void addZoom(int zoom){
		marked = true;
		zoomLevels[count] = zoom;
	}

	/**
	 * Only this advances count, so addX and addZoom for the same sample must be called
	 * before it; each array holds 100 entries.
	 */
	public final synchronized void addY(int y){
		yValues[count] = y;
		count++;
	}

	public final int getY(int i){
		return yValues[i];
	}
}
