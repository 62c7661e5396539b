/*
 * Compares two objects by the rule kind picks: 0 by CipherSuite.compareNames, 1 by natural String
 * order, 2 as dump archive entries, and any other kind as IcTuple values. Arguments of the wrong
 * type throw ClassCastException.
 */
package okhttp3;

import java.util.Comparator;

import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;
import org.apache.commons.compress.archivers.dump.DumpArchiveInputStream;
import org.apache.commons.compress.harmony.unpack200.IcBands;
import org.apache.commons.compress.harmony.unpack200.IcTuple;

public final class SwitchComparator implements Comparator {
	public final int kind;
	
	public SwitchComparator(int kind) {
		this.kind = kind;
	}
	
	
	@Override
	public final int compare(Object a, Object b) {
		switch (kind) {
			case 0:
				return CipherSuite.compareNames((String) a, (String) b);
			case 1:
				return ((String) a).compareTo((String) b);
			case 2:
				return DumpArchiveInputStream.compareEntries((DumpArchiveEntry) a, (DumpArchiveEntry) b);
			default:
				return IcBands.compareTuples((IcTuple) a, (IcTuple) b);
		}
	}
}
