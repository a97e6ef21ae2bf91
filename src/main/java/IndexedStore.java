/*
 * Stores strings by integer index in one of two layouts chosen at construction: kind 0 is a
 * fixed-size array indexed directly, and kind 1 is a Hashtable keyed by Integer whose new keys
 * come from nextIndex. Any other kind allocates nothing; store then returns -1, get returns an
 * empty string, and clear and remove do nothing.
 */
import java.util.Hashtable;

public final class IndexedStore {

	private String stringElements[];
	private Hashtable dataTable;
	public int kind = -1;
	public int nextIndex = 1;
	
	
	public IndexedStore(int kind, int size)
	{
		switch(kind)
		{
		case 0: // STORE_ARRAY
			stringElements = new String[size];
			break;

		case 1: // STORE_HASHTABLE
			dataTable = new Hashtable();
			break;
		}

		this.kind = kind;
	}

	/**
	 * Kind 0 empties the array, keeping its size. Kind 1 empties the table and restarts keys at 1.
	 */
	public final void clear()
	{
		switch (kind)
		{
		case 0:
			stringElements = new String[stringElements.length];
			break;

		case 1:
			dataTable.clear();

			nextIndex = 1;
			break;
		}
	}

	public final int store(int index, String s)
	{
		switch (kind)
		{
		case 0:
			{
				stringElements[index] = s;
				return index;
			}

		case 1:
			// Only a positive index that already holds a value is overwritten; with keys 1 and 2
			// in use, store(7, s) on an unused 7 puts s at 3 and returns 3.
			if(index > 0 && (String)dataTable.get(new Integer(index)) != null)
			{
				dataTable.put(new Integer(index), s);
				return index;
			}

			dataTable.put(new Integer(nextIndex), s);

			return nextIndex++;
		}

		return -1;
	}

	public final void remove(int index)
	{
		switch (kind)
		{
		case 0:
			stringElements[index] = null;
			break;

		case 1:
			dataTable.remove(new Integer(index));
			break;
		}
	}

	public final String get(int index)
	{
		switch (kind)
		{
		case 0:
			return stringElements[index];

		case 1:
			return (String)dataTable.get(new Integer(index));
		}

		return "";
	}
}
