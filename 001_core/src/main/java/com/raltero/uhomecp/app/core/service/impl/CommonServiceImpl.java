/*
 * Reads system configuration and tip text through CommonMapper. Each of the four path getters
 * looks up a fixed config code via findSyscfgInfo, and two of them cache their result under their
 * own method name.
 */
package com.raltero.uhomecp.app.core.service.impl;

import com.raltero.uhomecp.app.core.mapper.CommonMapper;
import com.raltero.uhomecp.app.core.model.SystemTip;
import com.raltero.uhomecp.app.core.service.CommonService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements CommonService {

	@Autowired
	private CommonMapper commonMapper;

	/**
	 *   查询app工程的版本号
	 * 
	 * @param clientType
	 * @param device
	 * @return Map
	 */
	public Map<String, Object> findAppVersion(String clientType, String device) {
		List<Map<String, Object>> appVersionList = commonMapper.findAppVersion(clientType, device);
		// Returns the first row only, and null rather than an empty map when the mapper returns
		// null or no rows.
		return appVersionList != null && appVersionList.size() > 0 ? appVersionList.get(0) : null;
	}

	/**
	 * The cache key is just the method name, so the first value read stays in the common cache
	 * until it is evicted, including the "/" fallback.
	 */
	@Override
	@Cacheable(value = "common", key = "#root.methodName")
	public String getUploadPath() {
		String uploadPath = this.findSyscfgInfo("ACCECC_PATH");
		return StringUtils.isBlank(uploadPath) ? "/" : uploadPath;
	}

	@Override
	public String getUploadAcronymPath() {
		// Not cached and has no fallback, so a missing config code comes back as is.
		return this.findSyscfgInfo("ACRONYM_PATH");
	}

	@Override
	@Cacheable(value = "common", key = "#root.methodName")
	public String getUploadRoot() {
		return this.findSyscfgInfo("UPLOAD_PATH");
	}

	@Override
	public String getAccessRootPath() {
       return this.findSyscfgInfo("SOURCE_PATH");
	}

	@Override
	public SystemTip querySysTip(Integer sysId) {
		return commonMapper.querySysTip(sysId);
	}

	@Override
	public String findSyscfgInfo(String code) {
		return commonMapper.findSyscfgInfo(code);
	}
}
