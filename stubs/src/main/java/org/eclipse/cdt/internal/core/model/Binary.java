// Stand-in for CDT's Binary: an ELF executable or shared object, described by its ELF header.
package org.eclipse.cdt.internal.core.model;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class Binary extends CElement implements IBinary {

	private static final int ET_EXEC = 2;
	private static final int ET_DYN = 3;
	private static final int PT_INTERP = 3;

	private final String cpu;
	private final boolean littleEndian;
	private final boolean executable;

	private Binary(IFile file, String cpu, boolean littleEndian, boolean executable) {
		super(file, C_BINARY);
		this.cpu = cpu;
		this.littleEndian = littleEndian;
		this.executable = executable;
	}

	/**
	 * Reads the ELF header of the file. Returns null unless the file is an ELF executable or
	 * shared object; a shared object counts as executable when it names a program interpreter
	 * (a position independent executable).
	 */
	public static Binary read(IFile file) {
		IPath location = file.getLocation();
		if (location == null) {
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(location.toFile(), "r")) { //$NON-NLS-1$
			byte[] header = new byte[64];
			if (in.read(header) < 52 || header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
				return null;
			}
			boolean is64 = header[4] == 2;
			boolean little = header[5] != 2;
			ByteBuffer h = ByteBuffer.wrap(header).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			int type = h.getShort(16) & 0xffff;
			if (type != ET_EXEC && type != ET_DYN) {
				return null;
			}
			boolean executable = type == ET_EXEC;
			long phoff = is64 ? h.getLong(32) : h.getInt(28) & 0xffffffffL;
			int phentsize = h.getShort(is64 ? 54 : 42) & 0xffff;
			int phnum = h.getShort(is64 ? 56 : 44) & 0xffff;
			byte[] pType = new byte[4];
			for (int i = 0; i < phnum && !executable; i++) {
				in.seek(phoff + (long) i * phentsize);
				in.readFully(pType);
				executable = ByteBuffer.wrap(pType).order(h.order()).getInt() == PT_INTERP;
			}
			return new Binary(file, cpu(h.getShort(18) & 0xffff), little, executable);
		} catch (IOException e) {
			return null;
		}
	}

	/** CDT's name of an ELF machine number. */
	private static String cpu(int machine) {
		switch (machine) {
		case 3: return "x86"; //$NON-NLS-1$
		case 62: return "x86_64"; //$NON-NLS-1$
		case 40: return "arm"; //$NON-NLS-1$
		case 183: return "aarch64"; //$NON-NLS-1$
		case 243: return "riscv"; //$NON-NLS-1$
		default: return "none"; //$NON-NLS-1$
		}
	}

	@Override
	public String getCPU() {
		return cpu;
	}

	@Override
	public boolean isLittleEndian() {
		return littleEndian;
	}

	@Override
	public boolean isExecutable() {
		return executable;
	}
}
