/*
 * Parses the CX32F103 SVD from the test resources into a fresh tree before each test. The tests
 * check peripheral, register and field values, the copies made for a derived peripheral, and how a
 * field value is merged into its register.
 */
package com.cyralix.debug.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Parsing of the catalogue's SVD file for the CX32F103 (resources/svd/CX32F103.svd) into the peripheral tree.
 */
public class SVDUtilTest {

	private TreePeripheral gpioa;
	private TreePeripheral gpiob;

	@BeforeEach
	public void parse() throws Exception {
		String path = new File(getClass().getResource("/resources/svd/CX32F103.svd").toURI()).getPath();
		TreeUnit[] peripherals = new SVDUtil().getPeripheralsTree(path).getChildUnits();
		// The file yields exactly two peripherals; the first is taken as GPIOA and the second as
		// GPIOB.
		assertEquals(2, peripherals.length);
		gpioa = (TreePeripheral) peripherals[0];
		gpiob = (TreePeripheral) peripherals[1];
	}

	@Test
	public void peripheralAndRegisters() {
		assertEquals("GPIOA", gpioa.getName());
		assertEquals("GPIO", gpioa.getGroupName());
		assertEquals(0x40010800L, gpioa.getBaseAddress());
		TreeRegister istat = (TreeRegister) gpioa.getChild("ISTAT");
		assertSame(gpioa, istat.getParentUnit());
		// The register address is the base plus the register's offset: 0x40010800 + 0x8 =
		// 0x40010808.
		assertEquals(0x40010808L, istat.getRegisterAddr());
		assertEquals(4, istat.getSize());
		assertEquals(0x44444444L, ((TreeRegister) gpioa.getChild("CTL")).getResetValue());
	}

	@Test
	public void accessGivesReadWriteState() {
		assertEquals(0, gpioa.getChild("CTL").getRWState());
		assertEquals(2, gpioa.getChild("ISTAT").getRWState());
		// The field MD0 reports the same state as its register CTL.
		assertEquals(0, ((TreeRegister) gpioa.getChild("CTL")).getChild("MD0").getRWState());
	}

	@Test
	public void fieldsOfRegister() {
		TreeRegister ctl = (TreeRegister) gpioa.getChild("CTL");
		TreeField ctl0 = (TreeField) ctl.getChild("CTL0");
		// CTL has two fields; CTL0 covers bits 2-3 (offset 2, width 2).
		assertEquals(2, ctl.getChildUnits().length);
		assertEquals(2, ctl0.getBitOffset());
		assertEquals(2, ctl0.getBitWidth());
		assertSame(ctl, ctl0.getParentUnit());
	}

	@Test
	public void derivedPeripheralCopiesRegistersAtItsBase() {
		assertEquals("GPIOB", gpiob.getName());
		assertEquals(0x40010C00L, gpiob.getBaseAddress());
		TreeRegister ctl = (TreeRegister) gpiob.getChild("CTL");
		// GPIOB gets its own register objects, parented to it and moved to its base, so ISTAT
		// lands at 0x40010C00 + 0x8 = 0x40010C08. The copied fields point at the copied register.
		assertNotSame(gpioa.getChild("CTL"), ctl);
		assertSame(gpiob, ctl.getParentUnit());
		assertEquals(0x40010C00L, ctl.getRegisterAddr());
		assertEquals(0x40010C08L, ((TreeRegister) gpiob.getChild("ISTAT")).getRegisterAddr());
		assertSame(ctl, ctl.getChild("MD0").getParentUnit());
	}

	@Test
	public void fieldWrittenIntoTopByteOfRegister() {
		// the register keeps what is written instead of writing target memory
		TreeRegister register = new TreeRegister("R", "") {
			@Override
			public void setValue(long value) {
				this.value = value;
			}
		};
		register.setValue(0x12345678L);
		TreeField top = new TreeField("TOP", "");
		top.setBitOffset(24);
		top.setBitWidth(8);
		register.addChild(top);
		top.setValue(top.getValidFieldVal(0xAB000000L));
		// Only the top byte changes: 0x12 becomes 0xAB, and the low 24 bits 0x345678 stay.
		assertEquals(0xAB345678L, register.getValue());
	}
}
