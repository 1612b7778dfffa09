package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;

import java.util.Comparator;

/**
 * Orders the entries of a model library by id, ascending or descending.
 */
public final class SettingsComparator implements Comparator<ReaderSettings>
{
	private final boolean	desc;

	public SettingsComparator(boolean desc)
	{
		this.desc = desc;
	}

	@Override
	public final int compare(ReaderSettings a, ReaderSettings b)
	{
		final int order = ParserUtils.compare(a.getId(), b.getId());
		return this.desc ? -order : order;
	}
}
