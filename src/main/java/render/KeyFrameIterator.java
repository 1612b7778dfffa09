package render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the keys of a KeyFrame in time order and delivers each as a KeyData (time, value).
 */
public class KeyFrameIterator implements Iterator<KeyData>
{
	private final KeyFrame keyFrame;
	private int index = 0;

	public KeyFrameIterator(KeyFrame keyFrame)
	{
		this.keyFrame = keyFrame;
	}

	@Override
	public boolean hasNext()
	{
		return index < keyFrame.size();
	}

	@Override
	public KeyData next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return keyFrame.getIndex(index++);
	}
}
