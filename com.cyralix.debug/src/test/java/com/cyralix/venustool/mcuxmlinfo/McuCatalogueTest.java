/*
 * Checks McuFactory part lookups against the shipped catalogue: single-core ARM and RISC-V parts,
 * a dual-core part and an unknown part. It also checks how CPNChangeXmlParse maps old part numbers
 * to new ones.
 */
package com.cyralix.venustool.mcuxmlinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.venustool.baseinfo.MCUSeletorInfo;
import com.cyralix.venustool.xmlparse.CPNChangeXmlParse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Lookups in the MCU catalogue the plug-in ships (resources/mcu/mcu.xml).
 */
public class McuCatalogueTest {

	@Test
	public void singleCorePartsListTheirCore() {
		MCUSeletorInfo arm = McuFactory.getSeletorInfoByPartNo(1, "CX32F103C8");
		assertEquals(1, arm.getCoreNum());
		assertEquals("CX32F103.svd", arm.getSvdPath());
		// In these entries a core map key starts with the core index, as "0-CM3" for index "0".
		CoreInfo core = arm.getCoreInfoMap().get("0-CM3");
		assertEquals("0", core.getCoreIndex());
		assertEquals("0", core.getAPIndex());
		assertEquals("ARMFamily.cortex-m3", core.getCoreType());

		MCUSeletorInfo riscv = McuFactory.getSeletorInfoByPartNo(1, "CX32V103C8");
		assertEquals(1, riscv.getCoreNum());
		assertEquals("RISCVFamily.rv32imac", riscv.getCoreInfoMap().get("0-RV32").getCoreType());
	}

	@Test
	public void dualCorePartSharesItsSubGroupCores() {
		MCUSeletorInfo info = McuFactory.getSeletorInfoByPartNo(1, "CX32H757ZI");
		// This part's cores sit in the sub-group map, not the core map. The key list also checks
		// their order, and the core count matches the sub-group's two entries.
		assertTrue(info.getCoreInfoMap().isEmpty());
		Map<String, CoreInfo> cores = info.getMCUSubGroupCoreInfoMap();
		List<String> keys = Arrays.asList(cores.keySet().toArray(new String[0]));
		assertEquals(Arrays.asList("0-CM7", "1-CM4"), keys);
		assertEquals(2, info.getCoreNum());
		assertEquals("1", cores.get("1-CM4").getCoreIndex());
		// The AP index "3" differs from the core index "1", so the two fields are checked
		// separately.
		assertEquals("3", cores.get("1-CM4").getAPIndex());
		assertEquals("ARMFamily.cortex-m4", cores.get("1-CM4").getCoreType());
	}

	@Test
	public void unknownPartHasOneCoreAndNoData() {
		// An unknown part still yields an object, with one core and null SVD and J-Link data.
		MCUSeletorInfo info = McuFactory.getSeletorInfoByPartNo(1, "NO-SUCH-PART");
		assertEquals(1, info.getCoreNum());
		assertNull(info.getSvdPath());
		assertNull(info.getJlinkDevice());
	}

	@Test
	public void oldPartNumberMapsToNewOne() {
		assertEquals("CX32F103C8", CPNChangeXmlParse.getNewCPN("CXF103C8", false));
		// A number that is already current comes back unchanged.
		assertEquals("CX32H757ZI", CPNChangeXmlParse.getNewCPN("CX32H757ZI", false));
	}
}
