/*
 * Runs CommonServiceImpl and CommonMapper from the Spring context against the database. The path
 * getters are compared with the matching uhome.properties keys, and the other lookups are compared
 * with rows of the loaded data.
 */
package com.raltero.uhomecp.app.core.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltero.uhomecp.app.core.mapper.CommonMapper;
import com.raltero.uhomecp.utils.UhomePropUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * CommonServiceImpl as applicationContext.xml hosts it, over the uhomecp database that services/start.sh loads.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class CommonServiceImplTest {

    @Autowired
    private CommonServiceImpl commonService;

    @Autowired
    private CommonMapper commonMapper;

    @Test
    void configurationLookupsEachKeepTheirOwnValue() {
        // getUploadRoot is asked both before and after another lookup. A value cached or
        // overwritten by another key's lookup would therefore show up as a mismatch at the second
        // call.
        assertEquals(UhomePropUtils.getProperty("UPLOAD_PATH"), commonService.getUploadRoot());
        assertEquals(UhomePropUtils.getProperty("UPLOAD_PICTURE"), commonService.getUploadPath());
        assertEquals(UhomePropUtils.getProperty("UPLOAD_PATH"), commonService.getUploadRoot());
        assertEquals(UhomePropUtils.getProperty("ACRONYM_PATH"), commonService.getUploadAcronymPath());
        assertEquals(UhomePropUtils.getProperty("SOURCE_PATH"), commonService.getAccessRootPath());
        // A code with no configuration row yields null rather than an exception.
        assertNull(commonService.findSyscfgInfo("NO_SUCH_CODE"));
    }

    @Test
    void querySysTipReadsTheTip() {
        // Reads the tip with id 1 from the loaded data.
        assertEquals("The image is uploaded and will be compressed shortly.", commonService.querySysTip(1).getTipText());
    }

    @Test
    void findAppVersionGivesTheNewestOrNull() {
        // Android has a version row for this app and gives 1.1.0. iOS has none, so the lookup
        // returns null.
        assertEquals("1.1.0", commonService.findAppVersion("uhome", "android").get("version"));
        assertNull(commonService.findAppVersion("uhome", "ios"));
    }

    @Test
    void findSysCfgTypeListsTheRowsOfOneType() {
        List<Map<String, Object>> rows = commonMapper.findSysCfgType("UPLOAD");
        // The expected list fixes both which codes belong to the UPLOAD type and the order in
        // which the mapper returns them, which is alphabetical here.
        assertEquals(Arrays.asList("ACCECC_PATH", "ACRONYM_PATH", "SOURCE_PATH", "UPLOAD_PATH"),
                rows.stream().map(row -> row.get("cfg_code")).collect(Collectors.toList()));
    }
}
