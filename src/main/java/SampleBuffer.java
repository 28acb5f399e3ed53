public class SampleBuffer {
	private  int count = 0;
	private  int[] values;

	private  int[]  indices;
	private  int[]  markers;

	private boolean marked = false;
	private boolean dirty = false;

	private boolean closed = false;


	public final synchronized void addValue(int value) {
		values[count] = value;
	}

	public final boolean isMarked(){
		return marked;
	}

	public SampleBuffer(){
		values = new int[100];
		indices = new int[100];
		markers = new int[100];
	}
	
	public final int  getValue(int i){
		return values[i];
	}
	public final int  getCount(){
		return count;
	}
	public final synchronized void addMarker(int index){
		marked = true;
		markers[count] = index;
	}

	/**
	 * Only this advances count, so addValue and addMarker for the same sample must be called
	 * before it; each array holds 100 entries.
	 */
	public final synchronized void addIndex(int sampleIndex){
		indices[count] = sampleIndex;
		count++;
	}

	public final int getIndex(int i){
		return indices[i];
	}
}
