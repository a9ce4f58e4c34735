/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * Result of -data-read-memory: the bytes read, words split in little-endian order; words GDB could
 * not read give bytes without the READABLE flag.
 */
public class MIDataReadMemoryInfo extends MIInfo {

	private final MemoryByte[] fBytes;

	public MIDataReadMemoryInfo(MIOutput output, int wordSize) {
		super(output);
		List<MemoryByte> bytes = new ArrayList<>();
		for (Object row : MIOutput.asList(output.getValue("memory"))) { //$NON-NLS-1$
			for (Object word : MIOutput.asList(MIOutput.asTuple(row).get("data"))) { //$NON-NLS-1$
				String text = MIOutput.asString(word);
				long value = 0;
				boolean readable = true;
				try {
					value = Long.decode(text);
				} catch (NumberFormatException | NullPointerException e) {
					readable = false;
				}
				for (int i = 0; i < wordSize; i++) {
					bytes.add(readable ? new MemoryByte((byte) (value >>> (8 * i)), (byte) (MemoryByte.READABLE | MemoryByte.WRITABLE))
							: new MemoryByte((byte) 0, (byte) 0));
				}
			}
		}
		fBytes = bytes.toArray(new MemoryByte[bytes.size()]);
	}

	public MemoryByte[] getMIMemoryBlock() {
		return fBytes;
	}
}
